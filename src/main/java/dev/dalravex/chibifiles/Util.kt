/*
 * Turns byte counts, epoch milliseconds and durations into display text, and picks a free file
 * name inside a directory. Sizes and dates take locale and text through T, while formatSizeLoc
 * uses the context's first configured locale.
 */
package dev.dalravex.chibifiles

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatSize(bytes: Long): String {
    // Negative sizes show a dash instead of a number.
    if (bytes < 0) return "—"
    if (bytes < 1024) return T.s(R.string.s_604, bytes)
    val kb = bytes / 1024.0
    // Units step by 1024, so 1536 bytes gives kb = 1.5 under the s_605 pattern.
    if (kb < 1024) return String.format(T.loc(), T.s(R.string.s_605), kb)
    val mb = kb / 1024.0
    if (mb < 1024) return String.format(T.loc(), T.s(R.string.s_606), mb)
    val gb = mb / 1024.0
    return String.format(T.loc(), T.s(R.string.s_607), gb)
}

/** Context-aware storage size formatting using the context's locale and unit strings. */
fun formatSizeLoc(ctx: Context, bytes: Long): String {
    if (bytes < 0) return "—"
    val loc: Locale = ctx.resources.configuration.locales[0] ?: Locale.getDefault()
    if (bytes < 1024) return "$bytes ${ctx.getString(R.string.unit_b)}"
    var value = bytes / 1024.0
    var unitRes = R.string.unit_kb
    if (value >= 1024) { value /= 1024.0; unitRes = R.string.unit_mb }
    // For 3221225472 bytes: 3145728 KB, then 3072 MB, then 3.0 with unit_gb.
    if (value >= 1024) { value /= 1024; unitRes = R.string.unit_gb }
    return String.format(loc, "%.1f %s", value, ctx.getString(unitRes))
}

fun formatDate(ms: Long): String {
    // A zero or negative timestamp yields an empty string.
    if (ms <= 0) return ""
    return SimpleDateFormat("d MMM yyyy", T.loc()).format(Date(ms))
}

fun formatDateTime(ms: Long): String {
    if (ms <= 0) return ""
    return SimpleDateFormat("d MMM yyyy, HH:mm", T.loc()).format(Date(ms))
}

/**
 * Returns a filename unique within `parent`. If `base` already exists:
 * - files:           "photo.jpg"  → "photo (1).jpg", "photo (2).jpg", …
 * - dirs (no ext):   "Documents"  → "Documents (1)", "Documents (2)", …
 */
fun uniqueName(parent: File, base: String): String {
    if (!File(parent, base).exists()) return base
    val dot = base.lastIndexOf('.')
    // Directories and names whose only dot leads, like ".nomedia", keep the whole name as stem,
    // giving ".nomedia (1)".
    val (stem, ext) = if (dot > 0 && !File(parent, base).isDirectory)
        base.substring(0, dot) to base.substring(dot)
    else
        base to ""
    var n = 1
    // Each probe checks the file system, counting up until a name is free.
    while (true) {
        val candidate = "$stem ($n)$ext"
        if (!File(parent, candidate).exists()) return candidate
        n++
    }
}

/** Formats a millisecond duration as "m:ss" or "h:mm:ss". */
fun formatDuration(ms: Long): String {
    if (ms <= 0) return "0:00"
    val total = ms / 1000
    // For 3725000 ms: total 3725, so h 1, m 2, s 5, giving "1:02:05".
    val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
