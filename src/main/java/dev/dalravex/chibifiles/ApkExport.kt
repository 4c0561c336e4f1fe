/*
 * Prepares an installed app's package files for export, then shares them or saves them to public
 * storage. The caller gets the base and split paths from sources, then passes them to build. A
 * single file is copied as is, and several files are zipped into an .apks archive whose first
 * entry is base.apk. Output is written to a .part file in a cache subfolder and renamed into place
 * only on success. Older cache files are removed at the start of each build. The result goes to
 * shareIntent, or to saveToApkFolder, which uses the primary storage folder with full access and
 * MediaStore Downloads otherwise.
 */
package dev.dalravex.chibifiles

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.MediaScannerConnection
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

public object ApkExport {

    public const val APKS_MIME: String = "application/octet-stream"
    public const val DIR: String = "apk_export"
    /**
     * One hour (3,600,000 ms); cleanup deletes any cache file older than this, including stale
     * .part files.
     */
    public const val KEEP_MS: Long = 60L * 60_000L

    public const val REL: String = "ChibiFiles/APK"

    public fun apkDir(root: File = FileOps.primaryStorage()): File = File(root, REL)

    public fun saveToApkFolder(
        ctx: Context,
        f: File,
        fullAccess: Boolean = StorageAccess.hasFullAccess(ctx),
        root: File = FileOps.primaryStorage(),
    ): String {
        // The returned path is built from f.name, not from saveToDownloads' result.
        if (!fullAccess) {
            saveToDownloads(ctx, f, "Download/$REL")
            return "Download/$REL/${f.name}"
        }
        val dir = apkDir(root).apply { mkdirs() }
        val out = Zipper.uniqueTarget(dir, f.name)
        // copyTo does not overwrite, so it throws if out already exists.
        f.copyTo(out)
        // A scan failure is ignored, so the copy still counts as saved.
        runCatching { MediaScannerConnection.scanFile(ctx, arrayOf(out.absolutePath), null, null) }
        return "$REL/${out.name}"
    }

    public fun safeName(s: String): String {
        // Path separators, wildcards, quotes, angle brackets, pipe and control whitespace become
        // underscores, e.g. "My/App: Pro" gives "My_App_ Pro".
        val b = s.replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), "_").trim()
        return b.ifBlank { "app" }.take(80)
    }

    public fun fileName(label: String, version: String, split: Boolean): String {
        val ext = if (split) "apks" else "apk"
        // Example: label "Notes", blank version, split gives "Notes-0.apks".
        return "${safeName(label)}-${safeName(version.ifBlank { "0" })}.$ext"
    }

    public fun sources(ai: ApplicationInfo): List<File> =
        listOf(File(ai.sourceDir)) + (ai.splitSourceDirs ?: emptyArray()).map { File(it) }

    public fun cacheDir(ctx: Context): File = File(ctx.cacheDir, DIR).apply { mkdirs() }

    public fun cleanup(ctx: Context, now: Long = System.currentTimeMillis()) {
        // If the folder cannot be listed, listFiles returns null and nothing is deleted.
        cacheDir(ctx).listFiles()?.forEach { if (now - it.lastModified() > KEEP_MS) it.delete() }
    }

    public fun build(
        ctx: Context,
        label: String,
        version: String,
        srcs: List<File>,
        cancel: () -> Boolean = { false },
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
    ): File {
        cleanup(ctx)
        // Only the first source is checked here; an unreadable split fails when it is opened.
        require(srcs.isNotEmpty() && srcs[0].canRead()) { T.s(R.string.s_049) }
        val multi = srcs.size > 1
        val out = File(cacheDir(ctx), fileName(label, version, multi))
        // Progress counts source bytes read, so with zipping it does not track the archive's size.
        val total = srcs.sumOf { it.length() }
        var done = 0L
        val buf = ByteArray(64 * 1024)
        // Written to a temporary .part file and renamed into place on success.
        val part = File(out.path + ".part")
        try {
            if (multi) {
                ZipOutputStream(part.outputStream().buffered()).use { z ->
                    srcs.forEachIndexed { i, f ->
                        z.putNextEntry(ZipEntry(if (i == 0) "base.apk" else f.name))
                        f.inputStream().use { ins ->
                            while (true) {
                                // Cancellation is polled before each read of up to 64 KiB; the
                                // exception reaches the catch, which removes the .part file.
                                if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                                val n = ins.read(buf)
                                if (n < 0) break
                                z.write(buf, 0, n)
                                done += n; progress(done, total)
                            }
                        }
                        z.closeEntry()
                    }
                }
            } else {
                srcs[0].inputStream().use { ins ->
                    part.outputStream().use { os ->
                        while (true) {
                            if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                            val n = ins.read(buf)
                            if (n < 0) break
                            os.write(buf, 0, n)
                            done += n; progress(done, total)
                        }
                    }
                }
            }
            // The earlier output with the same name is removed first, because renameTo can fail
            // when the target exists.
            out.delete()
            if (!part.renameTo(out)) error(T.s(R.string.s_050))
            return out
        } catch (e: Throwable) {
            // Any failure, including cancellation, removes the partial file and is then rethrown.
            part.delete(); throw e
        }
    }

    public fun shareIntent(ctx: Context, f: File): Intent {
        // The file must lie under a path configured for this FileProvider authority, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)
        val mime = if (f.name.endsWith(".apks")) APKS_MIME else ApkInstaller.MIME
        return Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .also { it.clipData = ClipData.newRawUri(f.name, uri) }
    }

    public fun saveToDownloads(ctx: Context, f: File, relPath: String? = null): String {
        // Below API 29 the Downloads collection and IS_PENDING are unavailable.
        if (Build.VERSION.SDK_INT < 29) {
            return Legacy28.saveToDownloads(ctx, f, relPath)
        }
        val resolver = ctx.contentResolver
        val values = android.content.ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, f.name)
            put(
                MediaStore.MediaColumns.MIME_TYPE,
                if (f.name.endsWith(".apks")) APKS_MIME else ApkInstaller.MIME,
            )
            // A pending entry stays hidden from other apps until it is cleared after the copy.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            if (relPath != null) {
                // The relative path is normalised to exactly one trailing slash.
                put(MediaStore.MediaColumns.RELATIVE_PATH, relPath.trimEnd('/') + "/")
            }
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error(T.s(R.string.s_051))
        try {
            resolver.openOutputStream(uri)?.use { os -> f.inputStream().use { ins -> ins.copyTo(os) } }
                ?: error(T.s(R.string.s_052))
            val done = android.content.ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
            return f.name
        } catch (e: Throwable) {
            // Removes the half-written entry; a failure here is swallowed so the original error is
            // rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

}
