package dev.dalravex.chibifiles

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.OutputStream

// Smallest working versions of members owned by other areas, for the NET code to build on.
// The coordinator reconciles them with the owners' real ones at merge.

// SETTINGS: the configured PC.
val Features.pc: PcConfig get() = FeaturePrefs.pc(ctx)
val Features.pcUrl: String get() = pc.let { "${it.host}:${it.port}" }
val Features.pcToken: String get() = pc.token

// FILES: action target and the selection.
data class Target(val uri: String, val name: String, val mime: String = "", val size: Long = -1, val filePath: String? = null) {
    fun isContent(): Boolean = uri.startsWith("content://")
}
fun AppVm.clearSelection() {}

// MEDIA: public Downloads below Android Q.
object Legacy28 {
    fun scan(ctx: Context, u: Uri) { MediaScannerConnection.scanFile(ctx, arrayOf(u.path), null, null) }
    fun openDownloadSink(ctx: Context, folder: String, name: String): Pair<Uri, OutputStream> {
        @Suppress("DEPRECATION") val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), folder)
        val f = Zipper.uniqueTarget(dir.apply { mkdirs() }, name)
        return Uri.fromFile(f) to f.outputStream()
    }
}
