/*
 * Adds the picked files, then the folders, to the vault with one combined progress count, then
 * clears the selection, refreshes and returns a summary.
 */
package dev.dalravex.chibifiles

import java.io.File

/** Hide the picked files and whole folders in the vault.
 *  Returns the status text. */
fun Features.hideInVault(
    files: List<File>,
    dirs: List<File>,
    onProgress: (Long, Long) -> Unit,
    isCancelled: () -> Boolean,
): String {
    // The total also counts the regular files inside each folder: two files plus a folder holding
    // three gives five.
    val total = files.size.toLong() + dirs.sumOf { d -> d.walkTopDown().count { it.isFile } }
    var done = 0L
    files.forEach { f ->
        if (isCancelled()) throw InterruptedException()
        vault.add(f, true)
        done++
        onProgress(done, total)
    }
    dirs.forEach { d ->
        val base = done
        // base holds the count reached before this folder, so its callback value n becomes base
        // plus n.
        done += vault.addFolder(d, { n -> onProgress(base + n, total) }, isCancelled)
    }
    vm.clearSelection()
    vm.refresh()
    val parts = mutableListOf<String>()
    if (files.isNotEmpty()) parts += T.s(R.string.s_197, files.size)
    if (dirs.isNotEmpty()) parts += T.s(R.string.s_198, dirs.size)
    return parts.joinToString(", ", prefix = T.s(R.string.s_199))
}
