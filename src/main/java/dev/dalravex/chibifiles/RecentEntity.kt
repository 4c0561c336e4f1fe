package dev.dalravex.chibifiles

/**
 * A recently opened item: its path, display title and open time.
 */
data class RecentEntity(
    val path: String,
    val title: String,
    val openedAt: Long,
)
