package dev.dalravex.chibifiles

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/** Blocking file I/O helpers. */
object FileOps {

    /** Android's primary shared storage root. */
    fun primaryStorage(): File = Environment.getExternalStorageDirectory()

    /**
     * Additional mounted storage volumes (e.g. SD cards, USB drives).
     * Excludes the primary volume and any volume whose directory resolves to the
     * primary storage. Empty when nothing extra is mounted or the lookup fails.
     */
    fun extraVolumes(ctx: Context): List<Volume> = runCatching {
        val sm = ctx.getSystemService(StorageManager::class.java)!!
        // Canonical paths are compared so that an alias of primary storage is not listed as an
        // extra volume.
        val primary = primaryStorage().canonicalPath
        sm.storageVolumes.filter { v ->
            !v.isPrimary && v.state == Environment.MEDIA_MOUNTED
        }.mapNotNull { v ->
            val dir = volumeDir(ctx, v) ?: return@mapNotNull null
            if (dir.canonicalPath == primary || !dir.isDirectory) return@mapNotNull null
            Volume(
                title = v.getDescription(ctx)?.takeIf { it.isNotBlank() }
                    ?: if (v.isRemovable) T.s(R.string.s_207) else dir.name,
                dir = dir,
            )
        }
    }.getOrDefault(emptyList())

    private fun volumeDir(ctx: Context, v: StorageVolume): File? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Available from API 30. Older releases fall back to deriving the root from the app's
            // external files dirs.
            v.directory
        } else {
            val uuid = v.uuid
            if (uuid == null) null else {
                // Those dirs look like /storage/<uuid>/Android/data/..., so cutting before
                // "/Android/" gives the volume root /storage/<uuid>.
                ctx.getExternalFilesDirs(null).filterNotNull()
                    .firstOrNull { it.path.contains("/$uuid/") }
                    ?.let { File(it.path.substringBefore("/Android/")) }
                    ?: File("/storage/$uuid").takeIf { it.isDirectory }
            }
        }

    /** A selectable storage volume: display title + its root directory. */
    data class Volume(val title: String, val dir: File)

    fun storageInfo(root: File = primaryStorage()): StorageInfo = runCatching {
        val s = StatFs(root.absolutePath)
        /**
         * If StatFs cannot read the path, both totals are reported as 0.
         */
        StorageInfo(root.absolutePath, s.totalBytes, s.availableBytes)
    }.getOrElse { StorageInfo(root.absolutePath, 0L, 0L) }

    fun listDir(
        path: String,
        showHidden: Boolean,
        sortBy: SortBy,
        sortDir: SortDir,
        query: String? = null,
    ): List<FileItem> {
        return runCatching {
            val dir = File(path)
            // This return exits listDir directly, because the runCatching lambda is inline.
            if (!dir.exists() || !dir.isDirectory) return emptyList()
            val q = query?.trim()?.lowercase().orEmpty()
            // listFiles returns null on an I/O error, and that case yields an empty list.
            val files = runCatching { dir.listFiles() }.getOrNull()
            (files?.asSequence() ?: emptySequence())
                .mapNotNull {
                    runCatching {
                        val isDir = it.isDirectory
                        FileItem(
                            path = it.absolutePath,
                            name = it.name.ifBlank { it.absolutePath.substringAfterLast('/') },
                            isDir = isDir,
                            size = if (isDir) 0L else runCatching { it.length() }.getOrDefault(0L),
                            modified = runCatching { it.lastModified() }.getOrDefault(0L),
                        )
                    }.getOrNull()
                }
                .filter { showHidden || !it.isHidden }
                // Hide in-progress temp files so they never appear.
                .filter { !PartJournal.isPart(it.name) }
                .filter { q.isEmpty() || it.name.lowercase().contains(q) }
                .sortedWith(comparator(sortBy, sortDir))
                .toList()
        }.getOrDefault(emptyList())
    }

    fun comparator(sortBy: SortBy, sortDir: SortDir): Comparator<FileItem> {
        val base: Comparator<FileItem> = when (sortBy) {
            SortBy.NAME -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.name }
            SortBy.DATE -> compareBy { it.modified }
            SortBy.SIZE -> compareBy { it.size }
            // Files with the same extension are ordered by name, ignoring case.
            SortBy.TYPE -> compareBy({ it.ext }, { it.name.lowercase() })
        }
        // Directories always come before files, because only the base ordering is reversed for
        // DESC.
        val dirFirst = Comparator<FileItem> { a, b -> if (a.isDir == b.isDir) 0 else if (a.isDir) -1 else 1 }
        val ordered = if (sortDir == SortDir.ASC) base else base.reversed()
        return dirFirst.then(ordered)
    }

    fun createFolder(parent: String, name: String): Result<File> = runCatching {
        val target = File(parent, name.trim())
        // The blank check sits inside runCatching, so a blank name becomes a failed Result rather
        // than a thrown exception.
        require(name.isNotBlank()) { T.s(R.string.s_208) }
        require(!target.exists()) { T.s(R.string.s_209) }
        check(target.mkdirs()) { T.s(R.string.s_210) }
        target
    }

    fun createFile(parent: String, name: String): Result<File> = runCatching {
        val target = File(parent, name.trim())
        require(name.isNotBlank()) { T.s(R.string.s_208) }
        require(!target.exists()) { T.s(R.string.s_209) }
        // The parent is created so a name containing subfolders can still be made.
        target.parentFile?.mkdirs()
        check(target.createNewFile()) { T.s(R.string.s_211) }
        target
    }

    fun rename(path: String, newName: String): Result<File> = runCatching {
        val src = File(path)
        require(src.exists()) { T.s(R.string.s_082) }
        require(newName.isNotBlank()) { T.s(R.string.s_208) }
        val dest = File(src.parentFile, newName.trim())
        require(!dest.exists()) { T.s(R.string.s_209) }
        check(src.renameTo(dest)) { T.s(R.string.s_212) }
        dest
    }

    fun deleteRecursive(path: String): Boolean {
        val f = File(path)
        // A path that is already absent counts as deleted.
        if (!f.exists()) return true
        // Children are removed first because File.delete fails on a non-empty directory. A child
        // that cannot be deleted makes the final delete return false.
        if (f.isDirectory) f.listFiles()?.forEach { deleteRecursive(it.absolutePath) }
        return f.delete()
    }

    /** Copy src (file or dir) into destDir, honoring the conflict policy. */
    fun copy(
        srcPath: String,
        destDir: String,
        conflict: NameConflict = NameConflict.RENAME,
        cancel: () -> Boolean = { false },
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): Result<String> = runCatching {
        val src = File(srcPath)
        require(src.exists()) { T.s(R.string.s_213) }
        val destDirFile = File(destDir)
        if (!destDirFile.exists()) require(destDirFile.mkdirs()) { T.s(R.string.s_214) }

        val name = src.name
        var target = File(destDirFile, name)
        // Copying an item into its own parent would resolve to the same file, so it is rejected
        // instead of being renamed or replaced.
        if (target.canonicalPath == src.canonicalPath) {
            check(false) { T.s(R.string.s_215) }
        }
        // A folder copied into itself or one of its subfolders would list each new copy again, without end.
        check(!(destDirFile.canonicalPath + File.separator).startsWith(src.canonicalPath + File.separator)) { T.s(R.string.copy_into_itself) }
        if (target.exists()) when (conflict) {
            // The existing item is left untouched and its path is reported as the result.
            NameConflict.SKIP -> return@runCatching target.absolutePath
            NameConflict.REPLACE -> if (target.isDirectory) deleteRecursive(target.absolutePath) else target.delete()
            NameConflict.RENAME, NameConflict.ASK -> {
                target = File(destDirFile, uniqueName(destDirFile, name))
            }
        }
        if (src.isDirectory) {
            target.mkdirs()
            src.listFiles()?.forEach { child ->
                if (cancel()) error(T.s(R.string.s_041))
                copy(child.absolutePath, target.absolutePath, conflict, cancel, onProgress).getOrThrow()
            }
        } else {
            copyFile(src, target, cancel, onProgress)
        }
        target.absolutePath
    }

    /** Move: rename when possible, otherwise copy + delete. */
    fun move(
        srcPath: String,
        destDir: String,
        conflict: NameConflict = NameConflict.RENAME,
        cancel: () -> Boolean = { false },
        onProgress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): Result<String> = runCatching {
        val src = File(srcPath)
        require(src.exists()) { T.s(R.string.s_213) }
        val destDirFile = File(destDir)
        destDirFile.mkdirs()
        val name = src.name
        var target = File(destDirFile, name)
        if (target.exists()) when (conflict) {
            NameConflict.SKIP -> return@runCatching target.absolutePath
            // The target may be the source itself (moved into its own folder): that one is not replaced.
            NameConflict.REPLACE -> if (target.canonicalPath == src.canonicalPath) check(false) { T.s(R.string.s_215) }
                else if (target.isDirectory) deleteRecursive(target.absolutePath) else target.delete()
            NameConflict.RENAME, NameConflict.ASK -> {
                target = File(destDirFile, uniqueName(destDirFile, name))
            }
        }
        // Succeeds only within one filesystem. A rename across volumes returns false and falls
        // through to copy plus delete.
        if (src.renameTo(target)) {
            target.absolutePath
        } else {
            // Cross-volume fallback: copy then delete.
            val copied = copy(srcPath, destDir, if (conflict == NameConflict.ASK) NameConflict.RENAME else conflict, cancel, onProgress)
                .getOrThrow()
            // Reached only after the copy succeeded, because getOrThrow rethrows any copy failure
            // and leaves the source in place.
            check(deleteRecursive(srcPath)) { T.s(R.string.s_216) }
            copied
        }
    }

    private fun copyFile(
        src: File,
        dest: File,
        cancel: () -> Boolean,
        onProgress: (Long, Long) -> Unit,
    ) {
        // Write to a tracked temp file and rename it to the final name only on
        // success, so an interrupted copy never leaves a truncated file behind
        // under the real name.
        val temp = PartJournal.tempFor(dest)
        // Registered before any byte is written so the temp file stays tracked while it exists.
        // Every exit path removes it from the journal.
        PartJournal.add(temp.absolutePath)
        try {
            temp.delete() // clear any stale temp file from a prior interrupted attempt
            copyFileRaw(src, temp, cancel, onProgress)
            // A failed rename must throw rather than return, so the catch below deletes the fully
            // written temp file.
            if (!temp.renameTo(dest)) throw java.io.IOException("rename failed: ${temp.name}")
            dest.setLastModified(src.lastModified())
        } catch (e: Throwable) {
            // Includes cancellation: clean up the temp file.
            runCatching { temp.delete() }
            PartJournal.remove(temp.absolutePath)
            throw e
        }
        // Success: stop tracking the temp file.
        PartJournal.remove(temp.absolutePath)
    }

    // When set, freeBytes() returns this instead of querying the disk.
    internal var freeOverride: Long? = null

    /**
     * Bytes available on the filesystem that holds [dir]. Walks up to an existing
     * ancestor so a not-yet-created path still resolves. Returns [freeOverride] if
     * set, and Long.MAX_VALUE if the query fails.
     */
    fun freeBytes(dir: String): Long {
        // The override skips the path walk and the StatFs query entirely.
        freeOverride?.let { return it }
        var f: File? = File(dir)
        // For example, "/storage/x/a/b" with only "/storage/x" existing is measured at
        // "/storage/x".
        while (f != null && !f.exists()) f = f.parentFile
        // A failed query reports unlimited space rather than zero, so callers never refuse work
        // because of it.
        return runCatching { StatFs((f ?: File("/")).absolutePath).availableBytes }.getOrDefault(Long.MAX_VALUE)
    }

    fun isNoSpace(t: Throwable): Boolean {
        var c: Throwable? = t
        while (c != null) {
            val m = c.message ?: ""
            // Walks the whole cause chain, because ENOSPC is often wrapped. "No space left" is
            // matched without regard to case.
            if (m.contains("ENOSPC") || m.contains("No space left", true)) return true
            c = c.cause
        }
        return false
    }

    private fun copyFileRaw(
        src: File,
        dest: File,
        cancel: () -> Boolean,
        onProgress: (Long, Long) -> Unit,
    ) {
        FileInputStream(src).use { fis ->
            FileOutputStream(dest).use { fos ->
                val inCh = fis.channel
                val outCh = fos.channel
                val total = inCh.size()
                var done = 0L
                while (done < total) {
                    // Deletes the temp file before throwing so a cancelled copy leaves no partial
                    // data, even though copyFile also deletes it.
                    if (cancel()) { dest.delete(); error(T.s(R.string.s_041)) }
                    // Moves at most 1 MiB (1 shl 20) per call so cancel() and onProgress run
                    // between chunks. transferTo may move fewer bytes than asked; a return of 0
                    // ends the loop, and the length check after the streams close catches the
                    // short copy.
                    val n = inCh.transferTo(done, minOf(1L shl 20, total - done), outCh)
                    if (n <= 0) break
                    done += n
                    onProgress(done, total)
                }
                // Flush to the device before the length check below.
                fos.fd.sync()
            }
        }
        // Runs after both streams are closed and synced, so a stalled transfer surfaces as an
        // IOException that makes copyFile delete the temp file.
        if (dest.length() != src.length()) throw java.io.IOException("Incomplete copy: ${dest.length()}/${src.length()}")
    }

    /** Total byte size of a file, or the recursive sum of a directory. */
    fun countSize(path: String): Long {
        val f = File(path)
        if (!f.exists()) return 0L
        if (!f.isDirectory) return f.length()
        // Only regular files are summed, so directory entries add nothing to the total.
        return f.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /** Standard public media directory for a category; primary storage otherwise. */
    fun mediaRoot(type: String): File = when (type) {
        "photos" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        "docs" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        "audio" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        "video" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        "downloads" -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        else -> primaryStorage()
    }

    /** (total bytes, file count) under [dir] whose File satisfies [predicate]. */
    fun countFiles(dir: File, predicate: (File) -> Boolean = { true }): Pair<Long, Int> {
        if (!dir.exists()) return 0L to 0
        var bytes = 0L
        var count = 0
        dir.walkTopDown().forEach { f ->
            if (f.isFile && predicate(f)) {
                bytes += f.length()
                count++
            }
        }
        return bytes to count
    }
}
