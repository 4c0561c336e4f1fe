/*
 * Room row in the favorites table; the path key allows one row per path.
 */
package dev.dalravex.chibifiles

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val path: String,
    val title: String,
    val addedAt: Long,
)
