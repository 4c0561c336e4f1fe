package dev.dalravex.chibifiles

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A recently opened item: its path, display title, open time and kind ("dir" or "file").
 */
@Entity(tableName = "recents")
data class RecentEntity(
    @PrimaryKey val path: String,
    val title: String,
    val openedAt: Long,
    val kind: String = "file",
)
