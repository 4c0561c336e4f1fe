/*
 * Writes the scanned page to a fresh JPEG under cache/scan and returns that file. buildScanPage
 * just builds the task and runs it.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream

// Saves the scanned page as a JPEG in the cache dir, using the preview if there is one
internal class ScanSaveTask(private val ctx: Context, private val w: Bitmap, private val preview: MutableState<Bitmap?>, private val filter: MutableState<DocScan.Filter>) {
    suspend fun run(): File {
        val dir = File(ctx.cacheDir, "scan").apply {
            mkdirs()
        }
        // nanoTime in the name keeps successive pages from overwriting one another.
        val f = File(dir, "p_" + System.nanoTime() + ".jpg")
        // A set preview is written as it is; otherwise the filter is applied to w again. Quality
        // is 88 on the 0–100 scale, and use closes the stream even if compress throws.
        FileOutputStream(f).use {
            (preview.value ?: DocScan.apply(w, filter.value)).compress(
                Bitmap.CompressFormat.JPEG, 88, it
            )
        }
        return f
    }
}

internal suspend fun buildScanPage(ctx: Context, w: Bitmap, preview: MutableState<Bitmap?>, filter: MutableState<DocScan.Filter>): File =
    ScanSaveTask(ctx, w, preview, filter).run()
