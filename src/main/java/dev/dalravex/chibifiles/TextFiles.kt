/*
 * Decides by extension whether a file is text, loads it for editing and saves edits back. load
 * returns a Loaded: a file over MAX_EDIT gives a leading chunk, read-only; bytes that fail strict
 * UTF-8 decoding are decoded leniently, read-only; otherwise the text, minus a leading byte order
 * mark, is editable when the file is writable.
 */
package dev.dalravex.chibifiles

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

// Text detection, load and save.
object TextFiles {
    const val MAX_EDIT = 2L * 1024 * 1024   // 2 MiB cap for editing
    private val EXT = setOf("txt", "json", "ini", "log", "md", "csv", "xml", "yaml", "yml", "cfg", "conf",
        "properties", "html", "htm", "css", "js", "kt", "java", "py", "sh", "bat", "ps1", "srt", "tsv",
        "toml", "sql")

    /**
     * Takes the lowercased text after the last dot, so "Notes.TXT" matches; a name with no dot
     * never matches.
     */
    fun isText(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in EXT

    data class Loaded(val text: String, val readOnly: Boolean, val note: String?)

    @Throws(IOException::class)
    fun load(f: File): Loaded {
        if (f.length() > MAX_EDIT) {
            // Too large to edit: show only the first 256 KiB, read-only.
            val head = FileInputStream(f).use { stream ->
                val buf = ByteArray(256 * 1024)
                // read returns -1 at end of stream, and coerceAtLeast keeps copyOf from getting a
                // negative size.
                buf.copyOf(stream.read(buf).coerceAtLeast(0))
            }
            return Loaded(String(head, Charsets.UTF_8), true, T.s(R.string.s_070))
        }
        val bytes = f.readBytes()
        val dec = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        /**
         * REPORT makes decode throw on malformed bytes, and runCatching turns that into null.
         */
        val text = runCatching { dec.decode(ByteBuffer.wrap(bytes)).toString() }.getOrNull()
        return if (text == null) {
            Loaded(String(bytes, Charsets.UTF_8), true, T.s(R.string.s_071))
        } else {
            val clean = text.removePrefix("\uFEFF")
            Loaded(clean, !f.canWrite(), if (!f.canWrite()) T.s(R.string.s_072) else null)
        }
    }

    // Write to a temp file, then rename over the target (copy if the rename fails).
    @Throws(IOException::class)
    fun save(f: File, text: String) {
        val tmp = File(f.parentFile, ".${f.name}.chibi.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        if (!tmp.renameTo(f)) {
            tmp.copyTo(f, overwrite = true); tmp.delete()
        }
    }
}
