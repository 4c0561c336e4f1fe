/*
 * Persists the theme as its enum name under one string key in DataStore: setTheme writes,
 * themeFlow maps the string back to a ThemeMode, and themeSync blocks for the first value.
 */
package dev.dalravex.chibifiles

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/** The app's preferences in DataStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "prefs")

/** Theme persisted with Jetpack DataStore. */
object PrefsStore {
    internal val THEME = stringPreferencesKey("theme_mode")

    /** Stored theme; anything other than LIGHT or DARK reads as SYSTEM. */
    fun themeFlow(ctx: Context): Flow<ThemeMode> =
        ctx.dataStore.data.map {
            when (it[THEME]) {
                "LIGHT" -> ThemeMode.LIGHT
                "DARK" -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            }
        }

    // Blocks the calling thread until DataStore delivers its first value.
    fun themeSync(ctx: Context): ThemeMode = runBlocking { themeFlow(ctx).first() }

    suspend fun setTheme(ctx: Context, mode: ThemeMode) {
        // Writes mode.name, which themeFlow parses back; renaming enum constants would turn stored
        // values into SYSTEM.
        ctx.dataStore.edit { it[THEME] = mode.name }
    }
}
