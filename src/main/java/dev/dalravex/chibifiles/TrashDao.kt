/*
 * Room queries for the trash table; every call is a suspend function, so callers run it from a
 * coroutine.
 */
package dev.dalravex.chibifiles

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TrashDao {
    @Insert
    suspend fun insert(e: TrashEntity): Long
    @Query("SELECT * FROM trash ORDER BY deletedAt DESC")
    suspend fun all(): List<TrashEntity>
    @Query("SELECT * FROM trash WHERE id = :id")
    suspend fun byId(id: Long): TrashEntity?
    @Query("DELETE FROM trash WHERE id = :id")
    suspend fun delete(id: Long)
    @Query("DELETE FROM trash")
    suspend fun clear()
    @Query("SELECT * FROM trash WHERE deletedAt < :before")
    suspend fun olderThan(before: Long): List<TrashEntity>
    /**
     * COALESCE turns the NULL that SUM gives on an empty table into 0, so the Long result is never
     * null.
     */
    @Query("SELECT COALESCE(SUM(size), 0) FROM trash")
    suspend fun totalSize(): Long
}
