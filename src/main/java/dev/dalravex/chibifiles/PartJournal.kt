package dev.dalravex.chibifiles

import java.io.File

/**
 * Journal of .chibipart paths (persisted in the app's files directory). A part file exists
 * only while its download is active; if the process dies mid-download, it survives.
 * [cleanup] deletes every journaled .chibipart so no orphaned partials are left behind.
 */
object PartJournal {
    /** Temp suffix for partial downloads. */
    const val SUFFIX = ".chibipart"

    @Volatile var file: File? = null

    /** Temp path for a destination file. */
    fun tempFor(dest: File): File = File(dest.parentFile, "." + dest.name + SUFFIX)

    fun isPart(name: String): Boolean = name.endsWith(SUFFIX)

    /** Records a temp path. */
    @Synchronized
    fun add(path: String) {
        val f = file ?: return
        runCatching { f.appendText(path + "\n") }
    }

    /** Removes a path; the journal file is deleted once no paths remain. */
    @Synchronized
    fun remove(path: String) {
        val f = file ?: return
        runCatching {
            val lines = f.readLines().filter { it.isNotBlank() && it != path }
            // Rewrites keep a trailing newline so the next append starts its own line; an empty
            // journal is deleted, so hasPending turns false.
            if (lines.isEmpty()) f.delete() else f.writeText(lines.joinToString("\n", postfix = "\n"))
        }
    }

    @Volatile var lastCleaned: Int = 0

    /**
     * Deletes the .chibipart files recorded in the journal (from an interrupted download) and
     * deletes the journal. Only real .chibipart files are deleted; the folder is never scanned.
     */
    @Synchronized
    fun cleanup(): Int {
        var deleted = 0
        val f = file ?: return 0
        if (!f.exists()) return 0
        runCatching {
            f.readLines().filter { it.isNotBlank() }.distinct().forEach { path ->
                val target = File(path)
                // The suffix check keeps a non-part path in the journal from deleting an ordinary
                // file; distinct above counts duplicates once.
                if (isPart(target.name) && target.exists() && target.delete()) deleted++
            }
        }
        // Runs even if reading failed, so an unreadable journal is dropped.
        f.delete()
        return deleted
    }

    /** Whether there are downloads left in the journal (pending/interrupted). */
    fun hasPending(): Boolean = runCatching {
        val f = file ?: return false
        f.exists() && f.readLines().any { it.isNotBlank() }
    }.getOrDefault(false)

    fun init(filesDir: File) {
        if (file == null) file = File(filesDir, "part_journal.txt")
    }
}
