package dev.dalravex.chibifiles

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/** The paths of Android 9 and older, where MediaStore has no relative_path and Downloads is a plain folder. */
object Legacy28 {
    /** DISPLAY_NAME, else the last part of the `_data` path; null when neither names the file. */
    fun legacyName(name: String?, data: String): String? =
        name?.takeIf { it.isNotBlank() } ?: data.substringAfterLast('/').takeIf { it.isNotBlank() }

    /** Lets the media scanner pick up a file uri. */
    fun scan(ctx: Context, uri: Uri) {
        MediaScannerConnection.scanFile(ctx, arrayOf(uri.path), null, null)
    }

    /** A new file in Downloads/[folder] and its stream. */
    fun openDownloadSink(ctx: Context, folder: String, name: String): Pair<Uri, OutputStream> {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder)
        dir.mkdirs()
        val f = File(dir, name)
        return Uri.fromFile(f) to FileOutputStream(f)
    }

    /** Copies [f] to [relPath] under storage (Downloads by default), scans it, and gives its name. */
    fun saveToDownloads(ctx: Context, f: File, relPath: String?): String {
        val dir = File(FileOps.primaryStorage(), relPath ?: Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val out = f.copyTo(File(dir, f.name), overwrite = true)
        scan(ctx, Uri.fromFile(out))
        return f.name
    }
}
