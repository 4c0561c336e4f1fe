/*
 * Room queries for recently opened paths and favorites: touchRecent replaces a row on conflict,
 * then trimRecents prunes the table to the newest 10 by openedAt.
 */
package dev.dalravex.chibifiles

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlacesDao {
    @Query("SELECT * FROM recents ORDER BY openedAt DESC LIMIT :limit")
    suspend fun recents(limit: Int = 10): List<RecentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun touchRecent(e: RecentEntity)

    // Keep the 10 newest, delete the rest.
    @Query("DELETE FROM recents WHERE path NOT IN " +
           "(SELECT path FROM recents ORDER BY openedAt DESC LIMIT 10)")
    /**
     * Run it after touchRecent; the default limit in recents matches this cap of 10.
     */
    suspend fun trimRecents()

    @Query("SELECT * FROM favorites ORDER BY title")
    suspend fun favorites(): List<FavoriteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addFavorite(e: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE path = :path")
    suspend fun removeFavorite(path: String)
}
