package dev.dalravex.chibifiles

import java.io.File

/** Recursive file bytes/count; a failure during the walk keeps the totals gathered so far. */
internal fun fileTotals(file: File): Pair<Long, Int> {
    var bytes = 0L; var count = 0
    // Only regular files add to the totals; directories are skipped.
    try { file.walkTopDown().filter { it.isFile }.forEach { bytes += it.length(); count++ } } catch (_: Throwable) { }
    return bytes to count
}
