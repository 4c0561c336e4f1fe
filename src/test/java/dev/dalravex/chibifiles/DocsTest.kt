/*
 * Robolectric UI tests for the document screens: PDF paging, the EPUB contents, ZIP and RAR
 * comics, image conversion, scanning to PDF, and QR results. Native graphics mode draws real
 * pixels, and the PDF writer and processor run on test shadows, so page colours can be read back.
 * Helpers build solid-colour bitmaps, PNGs and image files, read a centre pixel, and build a small
 * RAR archive. Most tests open a screen straight through the view model after consent; the scan
 * and QR tests come through a home tile instead.
 */
package dev.dalravex.chibifiles

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native mode gives real pixel data, which centre() and the colour checks need.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfDocument::class, ShadowPdfProcessor::class])
class DocsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val rule = mainActivityRule()
    private val vm get() = ViewModelProvider(rule.activity)[AppVm::class.java]
    private val dir get() = Environment.getExternalStorageDirectory()

    /**
     * After consent, the view model goes straight to the screen, skipping the home grid.
     */
    private fun open(s: Screen) {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.waitForIdle()
        rule.runOnIdle { vm.go(s) }
    }
    private fun fromHome(tile: String) {
        rule.onNodeWithTag("consentContinue").performClick()
        rule.onNodeWithTag("homeGrid").performScrollToNode(hasTestTag(tile))
        rule.onNodeWithTag(tile).performClick()
    }
    /**
     * Waits up to 10 s for a node with the tag. If text is given, the node must also match it.
     */
    private fun waitFor(tag: String, text: String? = null) = rule.waitUntil(10_000) {
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().any { n -> text == null || hasText(text).matches(n) }
    }
    /**
     * A bitmap of one colour, 40 x 60 unless other sizes are given.
     */
    private fun bmp(color: Int, w: Int = 40, h: Int = 60) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    private fun png(color: Int) = ByteArrayOutputStream().also { bmp(color).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    private fun File.image(color: Int, fmt: Bitmap.CompressFormat) = apply { outputStream().use { bmp(color).compress(fmt, 100, it) } }
    private fun centre(b: Bitmap) = b.getPixel(b.width / 2, b.height / 2)

    @Test
    fun pdfIsPagedThrough() {
        val pdf = File(dir, "two.pdf")
        PdfDocument().apply {
            // Two blank pages of 200 x 280, numbered 1 and 2.
            for (i in 1..2) finishPage(startPage(PdfDocument.PageInfo.Builder(200, 280, i).create()))
            pdf.outputStream().use { writeTo(it) }; close()
        }
        open(Screen.Pdf(pdf.path))
        waitFor("pdfPage", "1 / 2")
        rule.onNodeWithTag("pdfNext").performClick()
        waitFor("pdfPage", "2 / 2")
        // On the last page the next button is disabled.
        rule.onNodeWithTag("pdfNext").assertIsNotEnabled()
        rule.onNodeWithTag("pdfPrev").performClick()
        waitFor("pdfPage", "1 / 2")
    }

    @Test
    fun epubOpensItsSecondChapterFromTheContents() {
        val epub = File(dir, "book.epub")
        ZipOutputStream(epub.outputStream()).use { z ->
            fun put(n: String, s: String) { z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()); z.closeEntry() }
            put("mimetype", "application/epub+zip")
            // container.xml points to OEBPS/content.opf. Manifest hrefs are resolved from that
            // file's folder.
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""")
            // The title has an entity that must read "Tiny & Book". The second item lists its
            // attributes in another order and has a %20, which must find the entry stored as "two
            // b.xhtml".
            put("OEBPS/content.opf", """<package><metadata><dc:title>Tiny &amp; Book</dc:title></metadata><manifest>
                <item id="c1" href="one.xhtml" media-type="application/xhtml+xml"/>
                <item href="text/two%20b.xhtml" id="c2" media-type="application/xhtml+xml"/></manifest>
                <spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""")
            put("OEBPS/one.xhtml", "<html><head><title>x</title></head><body><h1>First</h1><p>Alpha</p></body></html>")
            // &#8212; must appear as a dash in the contents entry, and &lt; as "<" in the text.
            put("OEBPS/text/two b.xhtml", "<html><body><h2>Second &#8212; part</h2><p>Beta<br/>gamma &lt;3</p></body></html>")
        }
        open(Screen.Epub(epub.path))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("title").assertTextEquals("Tiny & Book")
        rule.onNodeWithTag("epubToc").performClick()
        // Contents entries are numbered by spine position and use each chapter's heading.
        rule.onNodeWithText("2. Second — part").performClick()
        rule.onNodeWithText("gamma <3").assertExists()
        // Only the chosen chapter is shown, so the first chapter's text is gone.
        rule.onNodeWithText("Alpha").assertDoesNotExist()
    }

    @Test
    fun aZipWithoutAContainerIsNoEpub() {
        // The zip holds only a.txt and has no META-INF/container.xml, so the screen shows the
        // s_460 error text.
        val bad = File(dir, "bad.epub").apply { ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("a.txt")); it.closeEntry() } }
        open(Screen.Epub(bad.path))
        waitFor("epubErr", T.s(R.string.s_460))
    }

    @Test
    fun comicsShowTheirPagesInOrder() {
        val cbz = File(dir, "c.cbz")
        ZipOutputStream(cbz.outputStream()).use { z ->
            for ((n, c) in listOf("p10.png" to Color.BLUE, "p2.png" to Color.GREEN, "notes.txt" to 0, "p1.png" to Color.RED)) {
                z.putNextEntry(ZipEntry(n)); z.write(png(c)); z.closeEntry()
            }
        }
        // The RAR stores b.png before a.png, yet the pages come out red then blue.
        val cbr = File(dir, "c.cbr").apply { writeBytes(rar("b.png" to png(Color.BLUE), "a.png" to png(Color.RED))) }
        // Pages are written to cache/comic, and shown() decodes them in file-name order.
        val pages = File(rule.activity.cacheDir, "comic")
        fun shown() = pages.listFiles()!!.sorted().map { centre(BitmapFactory.decodeFile(it.path)) }
        open(Screen.Comic(cbz.path))
        waitFor("comicPage", "1 / 3")
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), shown())
        rule.onNodeWithTag("comicNext").performClick()
        rule.onNodeWithTag("comicNext").performClick()
        rule.onNodeWithTag("comicPage").assertTextEquals("3 / 3")
        rule.onNodeWithTag("comicNext").assertIsNotEnabled()
        // back and go run together on the main thread to reopen the comic screen on the RAR.
        rule.runOnIdle { vm.back(); vm.go(Screen.Comic(cbr.path)) }
        waitFor("comicPage", "1 / 2")
        assertEquals(listOf(Color.RED, Color.BLUE), shown())
    }

    @Test
    fun twoImagesBecomePngsAndOnePdf() {
        val a = File(dir, "a.jpg").image(Color.RED, Bitmap.CompressFormat.JPEG)
        val b = File(dir, "b.jpeg").image(Color.BLUE, Bitmap.CompressFormat.JPEG)
        open(Screen.Convert(listOf(a.path, b.path)))
        rule.onNodeWithTag("convert_PNG").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("convertOut").fetchSemanticsNodes().size == 2 }
        // The blue JPEG turned into PNG must still have a strong blue centre. JPEG may shift the
        // exact value, hence > 200.
        assertTrue(Color.blue(centre(BitmapFactory.decodeFile(File(dir, "b.png").path))) > 200)
        rule.onNodeWithTag("convert_PDF").performSemanticsAction(SemanticsActions.OnClick) // the snackbar covers it
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("convertOut").fetchSemanticsNodes().size == 3 }
        // Both images go into one PDF named after the first input.
        rule.onNodeWithText("→ a.pdf").assertExists()
        // The trailing space keeps "/Type /Pages" from matching, so only the two page objects
        // count.
        assertEquals(2, Regex("/Type /Page ").findAll(File(dir, "a.pdf").readText()).count())
    }

    @Test
    fun aScanIsFilteredReorderedExportedAndOpened() {
        // The hooks replace the camera with one page already taken (blue, 300 x 400) and a shot of
        // a white rectangle on dark grey to straighten.
        ScanTestHook.skipCamera = true
        ScanTestHook.scanPages = listOf(bmp(Color.BLUE, 300, 400))
        ScanTestHook.scanShot = bmp(Color.DKGRAY, 400, 300).also { Canvas(it).drawRect(80f, 60f, 320f, 240f, Paint().apply { color = Color.WHITE }) }
        try {
            fromHome("tile_scan")
            waitFor("scanStraighten")
            rule.onNodeWithTag("scanStraighten").performClick()
            waitFor("filter_BW")
            rule.onNodeWithTag("filter_BW").performClick()
            // runCatching turns the failed enabled check into false, so the wait goes on until the
            // filtered page is ready.
            rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("scanKeep").assertIsEnabled() }.isSuccess }
            rule.onNodeWithTag("scanKeep").performClick()
            // The two pages are the preloaded blue one and the newly kept one.
            rule.waitUntil(10_000) { rule.onAllNodesWithTag("scanPage").fetchSemanticsNodes().size == 2 }
            // The second "←" moves the kept page one place back, so it becomes the first page.
            rule.onAllNodesWithText("←")[1].performClick()
            rule.onNodeWithTag("scanName").performTextInput("doc")
            rule.onNodeWithTag("scanExport").performSemanticsAction(SemanticsActions.OnClick) // the snackbar covers it
            rule.waitUntil(10_000) { vm.top is Screen.Pdf }
            // The PDF name comes from the text typed into scanName, and the export then opens that
            // file.
            assertEquals(File(dir, "Documents/ChibiFiles Сканы/doc.pdf").path, (vm.top as Screen.Pdf).path)
            waitFor("pdfPage", "1 / 2")
            // The page bitmaps written to the PDF, in order: the filtered white rectangle first,
            // then the unchanged blue page.
            val (first, second) = ShadowPdfDocument.written.map { centre(it) }
            assertTrue(Color.red(first) > 240 && Color.blue(first) > 240)
            assertTrue(Color.blue(second) > 200 && Color.red(second) < 60)
            // The scan cache folder is empty after the export.
            assertFalse(File(rule.activity.cacheDir, "scan").listFiles()!!.any())
        } finally {
            // The hooks are static, so they are reset even when the test fails.
            ScanTestHook.skipCamera = false; ScanTestHook.scanPages = null; ScanTestHook.scanShot = null
        }
    }

    @Test
    fun qrLinkOpensAfterConfirmAndTextIsCopied() {
        val act = shadowOf(rule.activity)
        // Checks that the scan request targets CaptureActivity, then returns a result whose
        // Intents.Scan.RESULT holds the text.
        fun scan(text: String) {
            rule.onNodeWithTag("qrScan").performClick()
            val req = act.nextStartedActivityForResult
            assertEquals(CaptureActivity::class.java.name, req.intent.component!!.className)
            act.receiveResult(req.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
            rule.waitForIdle()
        }
        fromHome("tile_qr")
        scan("https://example.com/a?b=1")
        // A link is opened only after a dialog shows the full URL and is confirmed.
        rule.onNodeWithTag("qrOpen").performClick()
        rule.onNodeWithTag("qrUrl").assertTextEquals("https://example.com/a?b=1")
        rule.onNodeWithTag("qrOpenOk").performClick()
        // Reads out every started activity and requires exactly one VIEW among them.
        val view = generateSequence { act.nextStartedActivity }.toList().single { it.action == Intent.ACTION_VIEW }
        assertEquals("https://example.com/a?b=1", view.dataString)
        scan("hello world")
        rule.onNodeWithTag("qrText").assertTextEquals("hello world")
        // Plain text offers no open button, only copy.
        rule.onNodeWithTag("qrOpen").assertDoesNotExist()
        rule.onNodeWithTag("qrCopy").performClick()
        val cm = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello world", cm.primaryClip!!.getItemAt(0).text)
    }

    /** A RAR 4 archive of stored (uncompressed) files. */
    private fun rar(vararg files: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // The value n in little-endian order, in size bytes.
        fun le(n: Long, size: Int) = ByteArray(size) { (n shr (8 * it)).toByte() }
        fun crc(b: ByteArray) = CRC32().apply { update(b) }.value
        // Each block starts with 2 bytes: the CRC32 of its body, cut to the low 16 bits.
        fun block(body: ByteArray) { out.write(le(crc(body) and 0xFFFF, 2)); out.write(body) }
        out.write("Rar!".toByteArray() + byteArrayOf(0x1A, 0x07, 0x00))
        block(byteArrayOf(0x73) + le(0, 2) + le(13, 2) + le(0, 6))
        for ((name, data) in files) {
            val n = name.toByteArray()
            // The header size is 30 body bytes before the name plus the 2 CRC bytes added by
            // block, so 32 plus the name length. Packed and unpacked sizes are equal because the
            // data is stored as is. The data CRC is the full 32-bit CRC32.
            block(byteArrayOf(0x74) + le(0x8000, 2) + le(32L + n.size, 2) + le(data.size.toLong(), 4) + le(data.size.toLong(), 4) +
                byteArrayOf(0) + le(crc(data), 4) + le(0, 4) + byteArrayOf(20, 0x30) + le(n.size.toLong(), 2) + le(0x20, 4) + n)
            out.write(data)
        }
        block(byteArrayOf(0x7B) + le(0x4000, 2) + le(7, 2))
        return out.toByteArray()
    }
}
