/*
 * Room migration from schema version 1 to 2 that creates the favorites and recents tables, each
 * keyed by path with a title and timestamp.
 */
package dev.dalravex.chibifiles

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS stops the migration from failing when a table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`path` TEXT NOT NULL, `title` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`path`))")
        db.execSQL("CREATE TABLE IF NOT EXISTS `recents` (`path` TEXT NOT NULL, `title` TEXT NOT NULL, `openedAt` INTEGER NOT NULL, PRIMARY KEY(`path`))")
    }
}
