/*
 * Scans a storage tree for files that are candidates for cleanup and returns them as CleanItem
 * lists, never changing the files themselves. Every finder goes through walk, which visits files
 * depth-first, checks a cancel callback and skips symlinks and some folders; the finder then
 * filters the files and sorts the result. Duplicate search narrows the candidates in three passes:
 * equal length, then a SHA-256 over the head, the tail and the size, then a SHA-256 over the whole
 * content.
 */
package dev.dalravex.chibifiles

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest

/** Finders for files worth cleaning up. Nothing here deletes anything. */
object Cleaner {
    const val DEFAULT_BIG_MB = 100
    const val OLD_DAYS = 90

    /**
     * Callers compare against a lowercased extension, so "JPG" matches too.
     */
    private val PHOTO_EXT = setOf("jpg", "jpeg", "png", "heic", "webp", "gif", "bmp")

    /** Messenger names mapped to their media folders, relative to the storage root. */
    private val MESSENGERS = linkedMapOf(
        "Telegram" to listOf(
            "Telegram",
            "Android/media/org.telegram.messenger",
            "Android/media/org.telegram.messenger.web",
        ),
        "WhatsApp" to listOf(
            "WhatsApp/Media",
            "Android/media/com.whatsapp/WhatsApp/Media",
            "Android/media/com.whatsapp.w4b/WhatsApp Business/Media",
        ),
        "Viber" to listOf("Viber/media", "Android/media/com.viber.voip"),
    )

    /** Depth-first walker: skips symlinks, Android/data, Android/obb and the app's trash folder. */
    fun walk(root: File, cancel: () -> Boolean = { false }, onFile: (File) -> Unit) {
        val stack = ArrayDeque<File>()
        stack.add(root)
        // Cancel is checked once per directory taken from the stack, so a directory that has
        // already been listed is finished before the walk stops.
        while (stack.isNotEmpty() && !cancel()) {
            val dir = stack.removeLast()
            // An unreadable directory makes listFiles return null or throw; either way it is
            // skipped and the walk goes on.
            val children = runCatching { dir.listFiles() }.getOrNull() ?: continue
            for (f in children) {
                val isLink = runCatching { Files.isSymbolicLink(f.toPath()) }.getOrDefault(false)
                if (isLink) continue
                if (f.isDirectory) {
                    // The path is made relative to this walk's root, so the Android/data and
                    // Android/obb exclusions apply only directly under root; the trash folder name
                    // is excluded at any depth.
                    val rel = f.absolutePath.removePrefix(root.absolutePath).trimStart('/')
                    if (rel == "Android/data" || rel == "Android/obb" || f.name == ".chibifiles_trash") continue
                    stack.add(f)
                } else {
                    onFile(f)
                }
            }
        }
    }

    private fun item(f: File, group: String = "") =
        CleanItem(f.absolutePath, f.name, f.length(), f.lastModified(), group)

    fun bigFiles(root: File, minMb: Int, cancel: () -> Boolean = { false }): List<CleanItem> {
        // The multiplication runs on a Long, so it cannot overflow Int; minMb 0 or less becomes 1,
        // and the default 100 gives 104,857,600 bytes.
        val min = minMb.coerceAtLeast(1).toLong() * 1024 * 1024
        val out = ArrayList<CleanItem>()
        walk(root, cancel) { f -> if (f.length() >= min) out.add(item(f)) }
        // Largest first.
        return out.sortedByDescending { it.size }
    }

    fun apkFiles(root: File, cancel: () -> Boolean = { false }): List<CleanItem> {
        val out = ArrayList<CleanItem>()
        walk(root, cancel) { f ->
            if (f.extension.equals("apk", true) || f.extension.equals("apks", true)) {
                out.add(item(f))
            }
        }
        return out.sortedBy { it.modified } // oldest first
    }

    /** Partial-file digest for cheap duplicate pre-filtering (first+last 64 KB + size). */
    fun partialHash(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        RandomAccessFile(f, "r").use { raf ->
            val size = raf.length()
            val chunk = 64 * 1024
            // A file shorter than 64 KB is read whole here, and the tail step below is skipped.
            val head = ByteArray(minOf(chunk.toLong(), size).toInt())
            raf.readFully(head); md.update(head)
            if (size > chunk) {
                // The tail never overlaps the head; for a 102,400-byte file it is 36,864 bytes
                // read from offset 65,536, and for files of 128 KB or more the middle is never
                // read.
                val tail = ByteArray(minOf(chunk.toLong(), size - chunk).toInt())
                raf.seek(size - tail.size); raf.readFully(tail); md.update(tail)
            }
            md.update(size.toString().toByteArray())
        }
        // Gives 64 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun fullHash(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Duplicate photos: group by size, narrow by partial hash, confirm with full hash.
     * Keeps the oldest copy as original; returns the rest flagged as duplicates (group = hash prefix).
     */
    fun duplicatePhotos(root: File, cancel: () -> Boolean = { false }): List<CleanItem> {
        return duplicates(root, cancel) { it.extension.lowercase() in PHOTO_EXT && it.length() > 0 }
    }

    /** Duplicate finder over non-empty photos plus any file of at least 64 KB. */
    fun duplicatesAll(root: File, cancel: () -> Boolean = { false }): List<CleanItem> =
        duplicates(root, cancel) { (it.extension.lowercase() in PHOTO_EXT && it.length() > 0) || it.length() >= 64 * 1024 }

    private fun duplicates(root: File, cancel: () -> Boolean, pred: (File) -> Boolean): List<CleanItem> {
        val bySize = HashMap<Long, MutableList<File>>()
        walk(root, cancel) { f -> if (pred(f)) bySize.getOrPut(f.length()) { mutableListOf() }.add(f) }
        val out = ArrayList<CleanItem>()
        for ((_, group) in bySize) {
            // A file with a unique length cannot have a duplicate, so it is never hashed.
            if (group.size < 2 || cancel()) continue
            // A file that fails to read hashes to null and falls into the null group, which is
            // then skipped.
            for ((partial, sub) in group.groupBy { runCatching { partialHash(it) }.getOrNull() }) {
                if (partial == null || sub.size < 2) continue
                for ((hash, equal) in sub.groupBy { runCatching { fullHash(it) }.getOrNull() }) {
                    if (hash == null || equal.size < 2) continue
                    // The copy with the oldest lastModified is kept out of the list; each other
                    // copy is reported under the first 12 hex characters of its full hash.
                    equal.sortedBy { it.lastModified() }.drop(1).forEach { out.add(item(it, hash.take(12))) }
                }
            }
        }
        // Largest first.
        return out.sortedByDescending { it.size }
    }

    /** Files in Download older than [days]; files without a modification time are skipped. */
    fun oldDownloads(root: File, days: Int = OLD_DAYS, now: Long = System.currentTimeMillis(), cancel: () -> Boolean = { false }): List<CleanItem> {
        val dl = File(root, "Download")
        if (!dl.isDirectory) return emptyList()
        // For 90 days the offset is 7,776,000,000 ms, which is why the constant is a Long.
        val cutoff = now - days * 86_400_000L
        val out = ArrayList<CleanItem>()
        walk(dl, cancel) { f ->
            val m = f.lastModified()
            // The range starts at 1 because lastModified returns 0 when the time is unknown.
            if (m in 1..<cutoff) out.add(item(f, T.s(R.string.s_073, T.p(R.plurals.pl_days, days))))
        }
        return out.sortedBy { it.modified }
    }

    /* ---- Messenger junk ---- */

    fun category(f: File): String = when (f.extension.lowercase()) {
        "webp", "tgs" -> T.s(R.string.s_074)
        in PHOTO_EXT -> T.s(R.string.s_075)
        "mp4", "mkv", "3gp", "webm", "mov" -> T.s(R.string.s_076)
        "ogg", "opus", "m4a", "mp3", "aac", "wav" -> T.s(R.string.s_077)
        else -> T.s(R.string.s_078)
    }

    fun messengerJunk(root: File, cancel: () -> Boolean = { false }): List<CleanItem> {
        val out = ArrayList<CleanItem>()
        // A file reached from more than one listed folder is reported once, under the first app in
        // the map's insertion order.
        val seen = HashSet<String>()
        for ((app, dirs) in MESSENGERS) {
            for (sub in dirs) {
                val d = File(root, sub)
                if (!d.isDirectory) continue
                walk(d, cancel) { f ->
                    if (seen.add(f.absolutePath) && !f.name.startsWith(".")) {
                        out.add(item(f, "$app · ${category(f)}"))
                    }
                }
            }
        }
        // Sorted by label, then by size from largest to smallest within each label.
        return out.sortedWith(compareBy({ it.group }, { -it.size }))
    }
}
