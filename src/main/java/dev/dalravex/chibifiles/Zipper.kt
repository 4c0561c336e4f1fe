package dev.dalravex.chibifiles

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Local zip create/extract with java.util.zip. Pure File/streams — no Android. */
object Zipper {

    /**
     * Zip [sources] (files and/or folders) into [dest]. Folders keep their name
     * as the top-level entry; relative paths inside use '/'. Built to a sibling
     * `<dest>.part` and renamed only on full success, so a cancelled/failed
     * archive never leaves a truncated file at the real destination (it's
     * deleted). [progress] reports source bytes zipped vs. the total source bytes.
     * Returns [dest].
     */
    @Throws(IOException::class, InterruptedException::class)
    fun pack(sources: List<File>, dest: File,
             cancel: () -> Boolean = { false },
             progress: (done: Long, total: Long) -> Unit = { _, _ -> }): File {
        val entries = ArrayList<Pair<File, String>>()
        for (src in sources) {
            if (src.isDirectory) {
                src.walkTopDown().forEach { f ->
                    val rel = src.name + "/" + f.relativeTo(src).path.replace('\\', '/')
                    // walkTopDown includes src itself: for "pics", rel is "pics/", which gives the
                    // entry "pics/". A trailing '/' is how ZipEntry marks a directory.
                    entries.add(f to (if (f.isDirectory) rel.trimEnd('/') + "/" else rel))
                }
            } else entries.add(src to src.name)
        }
        // Only regular files count. With only empty folders the total is 0 and progress is never
        // called.
        val total = entries.filter { it.first.isFile }.sumOf { it.first.length() }
        var done = 0L

        val part = File(dest.parentFile, dest.name + ".part")
        try {
            ZipOutputStream(part.outputStream().buffered()).use { zos ->
                val buf = ByteArray(64 * 1024)
                for ((f, name) in entries) {
                    // Checked between entries only, so a large file is finished before a cancel is
                    // seen.
                    if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                    val entry = ZipEntry(name)
                    entry.time = f.lastModified()
                    zos.putNextEntry(entry)
                    if (f.isFile) f.inputStream().use { input ->
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            zos.write(buf, 0, n); done += n
                            progress(done, total)
                        }
                    }
                    zos.closeEntry()
                }
            }

            // If the rename fails, dest is overwritten by a copy and the part file is removed.
            if (!part.renameTo(dest)) {            // atomic when possible; else copy
                part.copyTo(dest, overwrite = true); part.delete()
            }
            return dest
        } catch (t: Throwable) { part.delete(); throw t }
    }

    /** Counts the bytes read from the wrapped stream, for progress over the
     *  compressed input. */
    private class CountingInput(private val s: InputStream) : FilterInputStream(s) {
        var read = 0L
        /**
         * End of stream (-1) is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) read++ }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) read += it }
    }

    /**
     * Extract [zip] into [destDir] (created). Guards against zip-slip (an entry
     * resolving outside [destDir] aborts the whole extraction). Preserves each
     * entry's last-modified time. Returns how many files were written.
     * [progress] reports compressed bytes consumed vs. the zip's size.
     */
    fun unpack(zip: File, destDir: File,
               cancel: () -> Boolean = { false },
               progress: (done: Long, total: Long) -> Unit = { _, _ -> }): Int {
        val total = zip.length()
        val root = destDir.canonicalFile.apply { mkdirs() }
        var count = 0
        // Counting sits below ZipInputStream, so it measures compressed bytes. Read-ahead by the
        // inflater can put it slightly ahead of the entry being written.
        val counting = CountingInput(zip.inputStream().buffered())
        ZipInputStream(counting).use { zis ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                val entry = zis.nextEntry ?: break
                // Canonicalising resolves ".." and symlinks, so the check below compares real
                // paths.
                val out = File(root, entry.name).canonicalFile
                // The separator stops "/x/out2" from passing as inside "/x/out".
                if (out.path != root.path && !out.path.startsWith(root.path + File.separator))
                    // Aborts the rest of the extraction; files already written stay in place.
                    throw IllegalArgumentException(T.s(R.string.s_067, entry.name))
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { o ->
                        while (true) {
                            val n = zis.read(buf); if (n < 0) break
                            o.write(buf, 0, n)
                            progress(counting.read, total)
                        }
                    }
                    // An unknown time is -1, so the entry keeps the extraction time.
                    if (entry.time > 0) out.setLastModified(entry.time)
                    count++
                }
            }
        }
        progress(total, total)          // snap to the end on success
        return count
    }

    /**
     * A non-colliding target in [parent] for [name], named as [uniqueName] does: "photo.png", then
     * "photo (1).png", …; a folder or a name starting with a dot gets the number at its end.
     */
    fun uniqueTarget(parent: File, name: String): File = File(parent, uniqueName(parent, name))
}
