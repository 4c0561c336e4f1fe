package dev.dalravex.chibifiles

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** Local database for places and trash. */
@Database(entities = [FavoriteEntity::class, RecentEntity::class, TrashEntity::class], version = 6, exportSchema = false)
abstract class AppDb : RoomDatabase() {
    /** Trash DAO. */
    abstract fun trash(): TrashDao
    /** Places DAO. */
    abstract fun places(): PlacesDao
    companion object {
        @Volatile private var INSTANCE: AppDb? = null
        /** Shared instance, created on first use. */
        fun get(ctx: Context): AppDb = INSTANCE ?: synchronized(this) {
            // The second null check under the lock means concurrent first callers build only one
            // database. The application context keeps it from holding on to an Activity.
            INSTANCE ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "chibifiles.db")
                // v1→v2 migration keeps existing data; other gaps fall back to a destructive migration.
                .addMigrations(MIGRATION_1_2)
                .fallbackToDestructiveMigration()
                .build().also { INSTANCE = it }
        }
        /** Reset for tests. */
        fun resetForTests() { INSTANCE = null }
    }
}
