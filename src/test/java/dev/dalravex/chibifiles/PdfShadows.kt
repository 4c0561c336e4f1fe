/*
 * Stands in for the PDF library with a plain-text round trip. The document shadow hands each page
 * a real Canvas over a fresh ARGB bitmap and keeps the bitmap when the page is finished. writeTo
 * then emits one MediaBox line per page and publishes the bitmaps in the companion's written list.
 * The processor shadow parses those lines back with PAGE to report page count and sizes, and its
 * page calls do nothing.
 */
package dev.dalravex.chibifiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/*
 * Robolectric has no PDF library (PdfDocument's and PdfRenderer's natives do nothing there), so the
 * tests stand in for it: PdfDocument draws each page on a bitmap and writes one line per page with
 * its size; PdfRenderer reads those lines back (pages render blank white).
 */
private val PAGE = Regex("""/Type /Page /MediaBox \[0 0 (\d+) (\d+)]""")

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    // Finished pages in the order finishPage was called, each PageInfo paired with the bitmap its
    // canvas drew on.
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()
    // Bitmap of the page last started; finishPage attaches it. A second startPage before
    // finishPage replaces it, so pages must be started and finished one at a time.
    private var current: Bitmap? = null

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val b = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also { current = it }
        // Page's (Canvas, PageInfo) constructor is not public, so it is made accessible and called
        // by reflection; anything drawn on the page lands in b.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(Canvas(b), info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) { pages.add(page.info to current!!) }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        // Lives in the companion so a test can still read it after the document is gone; each
        // writeTo replaces it, whichever document writes.
        written = pages.map { it.second }
        // For two pages of 595×842 and 100×50 this writes the header line, two MediaBox lines with
        // those numbers, and the %%EOF line.
        out.write(("%PDF-1.4\n" + pages.joinToString("") { "<< /Type /Page /MediaBox [0 0 ${it.first.pageWidth} ${it.first.pageHeight}] >>\n" } + "%%EOF\n").toByteArray())
    }

    @Implementation
    protected fun close() {}

    companion object { var written: List<Bitmap> = emptyList() }
}

@Implements(PdfProcessor::class, isInAndroidSdk = false)
class ShadowPdfProcessor {
    /**
     * (width, height) of each page in file order; it stays empty until create parses a file.
     */
    private var sizes: List<Pair<Int, Int>> = emptyList()

    /**
     * Empty constructor so no native setup runs.
     */
    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun create(pfd: ParcelFileDescriptor, params: LoadParams?) {
        // ISO-8859-1 maps every byte to one char, so any content decodes and the ASCII page lines
        // stay intact for the regex.
        val text = FileInputStream(pfd.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        sizes = PAGE.findAll(text).map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toList()
        // A file passes only if it starts with %PDF and has at least one page line; for example, a
        // file with the header but no pages throws.
        if (!text.startsWith("%PDF") || sizes.isEmpty()) throw java.io.IOException("file not in PDF format or corrupted")
    }

    @Implementation protected fun getNumPages() = sizes.size
    /**
     * An index past the parsed pages throws IndexOutOfBoundsException from the list.
     */
    @Implementation protected fun getPageWidth(i: Int) = sizes[i].first
    @Implementation protected fun getPageHeight(i: Int) = sizes[i].second
    /**
     * Leaves the bitmap untouched, so it keeps whatever pixels the caller gave it.
     */
    @Implementation protected fun renderPage(i: Int, b: Bitmap, r: Rect?, m: Matrix?, p: RenderParams?, print: Boolean) {}
    @Implementation protected fun retainPage(i: Int) {}
    @Implementation protected fun releasePage(i: Int) {}
    @Implementation protected fun ensurePdfDestroyed() {}
}
