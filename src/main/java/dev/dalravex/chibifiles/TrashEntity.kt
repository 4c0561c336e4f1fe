/*
 * One trash table row for each deleted item; an id of 0 lets Room generate the key on insert.
 */
package dev.dalravex.chibifiles

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trash")
data class TrashEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val originalPath: String,
    val trashPath: String,
    val name: String,
    val isDir: Boolean,
    val size: Long,
    val deletedAt: Long,
)
