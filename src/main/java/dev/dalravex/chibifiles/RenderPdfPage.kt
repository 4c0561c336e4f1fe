/*
 * Rasterizes the current page of a PdfRenderer into a white-backed bitmap, returning null on any
 * failure.
 */
package dev.dalravex.chibifiles

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.MutableIntState

private suspend fun renderPdfPage(
    lock: Any, renderer: PdfRenderer, page: MutableIntState, viewWidthPx: Int,
): Bitmap? = try {
    synchronized(lock) {
        renderer.openPage(page.intValue).use { p ->
            val w = (viewWidthPx * 2).coerceIn(600, 2400)
            // Height keeps the page aspect ratio: a 400 px view gives width 800, so a 612x792 page
            // gets height 1035.
            val h = (w.toFloat() * p.height / p.width).toInt().coerceIn(1, 4000)
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                it.eraseColor(Color.WHITE)
                p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }
} catch (_: Throwable) { null }
