/*
 * Turns selected files into re-encoded images or a single PDF. targetsFor decides which Kinds a
 * selection allows. convertImage decodes one file through decode and writes it back out in outDir.
 * toPdf walks its files in order, sending text to textToPdfPages and giving each image its own
 * centred page, with one page counter threaded through both so numbering stays continuous.
 * bitmapsToPdf repeats the image layout for bitmap suppliers, and every PDF path uses the A4W by
 * A4H page size and closes its document even on failure.
 */
package dev.dalravex.chibifiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream

/**
 * Offline converter using the Android API only.
 * - Image -> JPG/WebP/PNG: decoded with ImageDecoder, BitmapFactory as fallback.
 * - Images -> PDF: one image per A4 page, scaled to fit.
 * - Text (TXT/MD/LOG) files -> PDF: draws the text with a TextPaint and breaks it
 *   onto A4 pages.
 */
object Converter {
    /**
     * ext becomes the output file extension in convertImage; PDF is rejected there and goes
     * through the PDF functions instead.
     */
    enum class Kind(val title: String, val ext: String) {
        JPG("JPG", "jpg"), WEBP("WebP", "webp"), PNG("PNG", "png"), PDF("PDF", "pdf")
    }

    /**
     * Matched against the lowercased result of ext, so "PHOTO.JPG" counts as an image.
     */
    private val IMG = setOf("jpg", "jpeg", "png", "webp", "heic", "heif", "bmp", "gif", "avif")

    /**
     * Takes the text after the last dot, so "a.tar.GZ" gives "gz"; a name with no dot matches
     * neither the image set nor the text set.
     */
    fun ext(n: String) = n.substringAfterLast('.', "").lowercase()
    fun isImage(n: String) = ext(n) in IMG
    fun isTxt(n: String) = ext(n) == "txt" || ext(n) == "md" || ext(n) == "log"

    /** Whether this file can be converted (image or text). */
    fun canConvert(n: String) = isImage(n) || isTxt(n)

    /** Allowed targets for a selection. All images: JPG/WebP/PNG/PDF. Images+text: PDF. */
    fun targetsFor(names: List<String>): List<Kind> = when {
        // An empty selection offers no targets.
        names.isEmpty() -> emptyList()
        names.all { isImage(it) } -> listOf(Kind.JPG, Kind.WEBP, Kind.PNG, Kind.PDF)
        // Adding any text file narrows the choice to PDF, since only toPdf renders text; any other
        // file type empties the list.
        names.all { isImage(it) || isTxt(it) } -> listOf(Kind.PDF)
        else -> emptyList()
    }

    /** Decode with ImageDecoder at a capped size; BitmapFactory fallback. */
    fun decode(f: File, maxSide: Int = 4096): Bitmap {
        runCatching {
            // On success the non-local return leaves decode at once; any throw inside is caught
            // and falls through to BitmapFactory.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(f)) { d, info, _ ->
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val w = info.size.width; val h = info.size.height
                val m = maxOf(w, h)
                // Shrinks the longest side to maxSide while keeping the aspect ratio, e.g.
                // 6000x4000 with 4096 gives 4096x2730 (integer division).
                if (m > maxSide) d.setTargetSize(w * maxSide / m, h * maxSide / m)
            }
        }.getOrNull()?.let { return it }
        // This fallback decodes at full size with no cap.
        BitmapFactory.decodeFile(f.absolutePath)?.let { return it }
        // Throws IllegalStateException; for HEIC/HEIF the second message is appended.
        error(T.s(R.string.s_079, f.name) + if (ext(f.name) in setOf("heic", "heif")) T.s(R.string.s_080) else "")
    }

    /** Image -> JPG/WebP/PNG (alpha flattened to white in JPG). */
    fun convertImage(src: File, kind: Kind, outDir: File, quality: Int = 90): File {
        require(kind != Kind.PDF)
        val bmp = decode(src)
        // Asks for the source base name plus the new extension, e.g. photo.png to JPG requests
        // photo.jpg in outDir.
        val out = Zipper.uniqueTarget(outDir, src.nameWithoutExtension + "." + kind.ext)
        val fmt = when (kind) {
            Kind.JPG -> Bitmap.CompressFormat.JPEG
            Kind.PNG -> Bitmap.CompressFormat.PNG
            else -> if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
                    else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        }
        // JPEG stores no alpha, so transparent areas are painted onto white first; PNG and WebP
        // keep the bitmap unchanged.
        val flat = if (kind == Kind.JPG && bmp.hasAlpha()) flatten(bmp) else bmp
        // use closes the stream whether compress succeeds or the error is raised.
        FileOutputStream(out).use { if (!flat.compress(fmt, quality, it)) error(T.s(R.string.s_081)) }
        return out
    }

    private fun flatten(b: Bitmap): Bitmap {
        val o = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        // The white fill goes down first, so translucent pixels blend with white when the source
        // is drawn over it.
        val c = Canvas(o); c.drawColor(Color.WHITE); c.drawBitmap(b, 0f, 0f, null)
        return o
    }

    /** Puts bitmaps on A4 pages and writes them to [out] (scale-to-fit). */
    fun bitmapsToPdf(pages: List<() -> Bitmap>, out: File): File {
        val doc = PdfDocument()
        try {
            // Each supplier is called only when its page is built, and page numbers are the
            // 1-based index.
            pages.forEachIndexed { i, getBmp ->
                val bmp = getBmp()
                val pi = PdfDocument.PageInfo.Builder(A4W, A4H, i + 1).create()
                val pg = doc.startPage(pi)
                val margin = 18f
                // Fits inside 18pt margins, upscaling small images too, e.g. 1200x1600 gives
                // min(559/1200, 806/1600) = 0.466, about 559x745 centred.
                val sc = minOf((A4W - margin * 2) / bmp.width, (A4H - margin * 2) / bmp.height)
                val w = bmp.width * sc; val h = bmp.height * sc
                val dst = RectF((A4W - w) / 2f, (A4H - h) / 2f, (A4W + w) / 2f, (A4H + h) / 2f)
                pg.canvas.drawBitmap(bmp, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
                doc.finishPage(pg)
            }
            out.parentFile?.mkdirs()
            out.outputStream().use { doc.writeTo(it) }
        } finally { doc.close() }
        return out
    }

    /** Draws a long text onto A4 pages with a TextPaint; lines not broken in the middle. */
    fun textToPdfPages(doc: PdfDocument, text: String, startPage: Int): Int {
        // Leaves a 515pt text width and 762pt content height per page.
        val margin = 40f
        val w = (A4W - margin * 2).toInt()
        val contentH = (A4H - margin * 2).toInt()
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 11f; color = Color.BLACK
        }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, w).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        // Still emits one blank page so the returned counter advances.
        if (layout.lineCount == 0) {
            val pi = PdfDocument.PageInfo.Builder(A4W, A4H, startPage).create()
            doc.finishPage(doc.startPage(pi)); return startPage + 1
        }
        var pg = startPage; var line = 0
        while (line < layout.lineCount) {
            val topY = layout.getLineTop(line)
            var end = line
            // Extends the page while the next line's bottom stays within contentH of this page's
            // first line top. The first line is always taken, so the loop always progresses.
            while (end + 1 < layout.lineCount && layout.getLineBottom(end + 1) - topY <= contentH) end++
            val pi = PdfDocument.PageInfo.Builder(A4W, A4H, pg).create()
            val page = doc.startPage(pi)
            page.canvas.save()
            // Moves topY to the top margin; the clip, set in layout coordinates, hides lines
            // before line and after end.
            page.canvas.translate(margin, margin - topY.toFloat())
            page.canvas.clipRect(0, topY, w, layout.getLineBottom(end))
            layout.draw(page.canvas); page.canvas.restore()
            doc.finishPage(page)
            pg++; line = end + 1
        }
        // Returns the next free page number for the caller to continue from.
        return pg
    }

    /** Image and/or text files -> single PDF. */
    fun toPdf(files: List<File>, out: File): File {
        val doc = PdfDocument()
        try {
            var pg = 1
            files.forEach { f ->
                if (isTxt(f.name)) { pg = textToPdfPages(doc, f.readText(), pg); return@forEach }
                // Caps images at 2400px to limit memory, then recycles each one once its page is
                // finished.
                val bmp = decode(f, 2400)
                val pi = PdfDocument.PageInfo.Builder(A4W, A4H, pg).create()
                val page = doc.startPage(pi)
                val margin = 18f
                val sc = minOf((A4W - margin * 2) / bmp.width, (A4H - margin * 2) / bmp.height)
                val w = bmp.width * sc; val h = bmp.height * sc
                val dst = RectF((A4W - w) / 2f, (A4H - h) / 2f, (A4W + w) / 2f, (A4H + h) / 2f)
                page.canvas.drawBitmap(bmp, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
                doc.finishPage(page); pg++
                bmp.recycle()
            }
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { doc.writeTo(it) }
        } finally { doc.close() }
        return out
    }

    /**
     * A4 size in PostScript points, the unit PdfDocument uses for page size.
     */
    const val A4W = 595; const val A4H = 842
}
