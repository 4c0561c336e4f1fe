package dev.dalravex.chibifiles

/**
 * Equality covers all three fields, so the same path with another title or time differs.
 */
data class FavoriteEntity(
    val path: String,
    val title: String,
    val addedAt: Long,
)
