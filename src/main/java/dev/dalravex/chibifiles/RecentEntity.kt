package dev.dalravex.chibifiles

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recently opened item: its path, display title and open time.
 */
@Entity(tableName = "recents")
data class RecentEntity(
    @PrimaryKey val path: String,
    val title: String,
    val openedAt: Long,
)
