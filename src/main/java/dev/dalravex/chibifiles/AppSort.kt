/*
 * Sorts app entries and formats install timestamps for display.
 */
package dev.dalravex.chibifiles

import java.text.SimpleDateFormat
import java.util.Locale

/** newest-installed first, alphabetical tie-breaker. */
object AppSort {
    fun recentFirst(l: List<AppEntry>): List<AppEntry> =
        l.sortedWith(compareByDescending<AppEntry> { it.firstInstall }.thenBy { it.label.lowercase(Locale.ROOT) })

    /**
     * Month name is localized by the locale passed here; hours use the 24-hour clock.
     */
    fun date(ms: Long): String =
        SimpleDateFormat("d MMM yyyy, HH:mm", T.loc()).format(ms)
}
