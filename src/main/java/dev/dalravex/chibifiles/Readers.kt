/*
 * Reads EPUB books into titled chapters of text blocks, and unpacks CBZ/CBR comics into numbered
 * image files. For an EPUB, container.xml names the OPF package; its manifest maps ids to files
 * and its spine gives the reading order. Each markup spine item goes through htmlToBlocks and
 * decode. For a comic, the first four bytes choose between junrar and ZipFile, whatever the
 * extension. Both branches sort pages with the natural comparator and write them as zero-padded
 * index files.
 */
package dev.dalravex.chibifiles

import com.github.junrar.Archive
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import java.util.zip.ZipFile

/**
 * EPUB and comic (CBZ/CBR) reading. EPUB (zip + OPF) and CBZ (zip of pages) are read as plain zip
 * archives; CBR (rar) uses junrar.
 */
object Readers {

    /**
     * heading is true only for text that htmlToBlocks found inside an h1–h6 element.
     */
    data class Block(val text: String, val heading: Boolean)
    data class Chapter(val title: String, val blocks: List<Block>)
    data class Book(val title: String, val chapters: List<Chapter>)

    fun isEpub(name: String) = name.endsWith(".epub", true)
    fun isComic(name: String) = name.endsWith(".cbz", true) || name.endsWith(".cbr", true)

    /** Parse an .epub and return chapters in reading order. */
    fun openEpub(file: File): Book = ZipFile(file).use { z ->
        fun entry(name: String): String? {
            val e = z.getEntry(name) ?: return null
            return z.getInputStream(e).use { it.readBytes().toString(Charsets.UTF_8) }
        }
        val container = entry("META-INF/container.xml")
            ?: error(T.s(R.string.s_460))
        /**
         * Only the first full-path attribute is used, so if container.xml lists several rootfiles,
         * the first one wins.
         */
        val opfPath = Regex("""full-path\s*=\s*"([^"]+)"""").find(container)?.groupValues?.get(1)
            ?: error(T.s(R.string.s_461))
        val opf = entry(opfPath) ?: error(T.s(R.string.s_462, opfPath))
        /**
         * For example, "OEBPS/content.opf" gives "OEBPS/", and a root-level "content.opf" gives
         * "", so hrefs resolve against the OPF's own folder.
         */
        val opfDir = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) "" else "$it/" }

        val title = Regex("""<dc:title[^>]*>([\s\S]*?)</dc:title>""").find(opf)
            ?.groupValues?.get(1)?.let { decode(it).trim() } ?: ""

        // manifest: id -> (href, media-type); spine: ordered idrefs
        val manifest = LinkedHashMap<String, Pair<String, String>>()
        Regex("""<item\b[^>]*>""").findAll(opf).forEach { m ->
            val tag = m.value
            val id = attr(tag, "id") ?: ""
            val href = attr(tag, "href") ?: ""
            val mt = attr(tag, "media-type") ?: ""
            // A repeated id overwrites the earlier entry, and items without an id all share the ""
            // key.
            manifest[id] = href to mt
        }
        /**
         * Only itemrefs with a double-quoted idref are matched, and matches keep document order,
         * which is the reading order.
         */
        val spine = Regex("""<itemref\b[^>]*idref\s*=\s*"([^"]+)"""").findAll(opf).map { it.groupValues[1] }.toList()

        // Walk the spine and convert every HTML document; documents that yield no text are skipped.
        val chapters = ArrayList<Chapter>()
        spine.forEachIndexed { n, id ->
            val href = manifest[id]?.first ?: return@forEachIndexed
            val isMarkup = manifest[id]?.second?.contains("html") == true
            if (!isMarkup) return@forEachIndexed
            // Percent-decoding only: a '+' stays a plus, and a bare '%' leaves the name as written.
            val path = normalize(opfDir + href.substringBefore('#').let { h -> runCatching { URLDecoder.decode(h.replace("+", "%2B"), "UTF-8") }.getOrDefault(h) })
            val html = entry(path) ?: return@forEachIndexed
            val blocks = htmlToBlocks(html)
            if (blocks.isEmpty()) return@forEachIndexed
            // The title is the first heading, cut to 80 characters. The fallback number is the
            // spine position n + 1, so skipped items still count: the third spine item is numbered
            // 3.
            chapters.add(Chapter(blocks.firstOrNull { it.heading }?.text?.take(80) ?: T.s(R.string.s_463, n + 1), blocks))
        }
        if (chapters.isEmpty()) throw IllegalArgumentException(T.s(R.string.s_464))
        Book(title.ifBlank { file.nameWithoutExtension }, chapters)
    }

    /**
     * Requiring start-of-tag or whitespace before the name stops "id" from matching inside
     * "data-id" or "idref". Only double-quoted values are read.
     */
    private fun attr(tag: String, name: String): String? =
        Regex("""(?:^|\s)""" + name + """\s*=\s*"([^"]*)"""").find(tag)?.groupValues?.get(1)

    fun normalize(p: String): String {
        val out = ArrayDeque<String>()
        // For example, "OEBPS/../Text/./a.xhtml" gives "Text/a.xhtml". A ".." with nothing left to
        // pop is dropped, so paths cannot climb above the archive root.
        for (seg in p.split('/')) when (seg) { "", "." -> {}; ".." -> out.removeLastOrNull(); else -> out.addLast(seg) }
        return out.joinToString("/")
    }

    /** Strip an XHTML document to readable blocks (paragraphs + headings), with simple entity decoding. */
    fun htmlToBlocks(html: String): List<Block> {
        // Without a "<body" tag the whole document is used, still skipping everything up to the
        // first '>'.
        val body = html.substringAfter("<body", html).substringAfter('>')
        val cleaned = body.replace(Regex("""(?is)<(script|style|head)\b.*?</\1>"""), "")
            .replace(Regex("""(?i)<h[1-6]\b[^>]*>"""), "\n\u0001")
            .replace(Regex("""(?i)</h[1-6]\s*>"""), "\n")
            .replace(Regex("""(?i)<br\s*/?>|</?(p|div|li|blockquote|tr|section|ul|ol|table)\b[^>]*>"""), "\n")
        val out = ArrayList<Block>()
        for (raw in cleaned.replace(Regex("<[^>]*>"), "").split('\n')) {
            val hard = raw.startsWith("\u0001")
            // Entities are decoded only after all tags are stripped, so a decoded "&lt;" cannot be
            // mistaken for a tag. Inner whitespace runs collapse to one space.
            val t = decode(if (hard) raw.substring(1) else raw).replace(Regex("\\s+"), " ").trim()
            if (t.isNotEmpty()) out.add(Block(t, hard))
        }
        return out
    }

    /**
     * Numeric references are handled first and &amp; last, so "&amp;lt;" ends as the literal
     * "&lt;" rather than "<".
     */
    fun decode(s: String): String = s
        .replace(Regex("&#[xX]([0-9a-fA-F]+);")) { String(Character.toChars(it.groupValues[1].toInt(16))) }
        .replace(Regex("&#([0-9]+);")) { String(Character.toChars(it.groupValues[1].toInt())) }
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&mdash;", "—").replace("&ndash;", "–").replace("&laquo;", "«")
        .replace("&raquo;", "»").replace("&hellip;", "…").replace("&amp;", "&")

    /** True if the file is RAR-framed by its first four bytes, regardless of its extension. */
    private fun isRar(f: File): Boolean = runCatching {
        // A file shorter than four bytes, or one that fails to open, counts as not rar and takes
        // the zip path.
        FileInputStream(f).use { val b = ByteArray(4); it.read(b) == 4 && String(b, Charsets.ISO_8859_1) == "Rar!" }
    }.getOrDefault(false)

    /**
     * Extract a CBZ (zip) **or** CBR (rar) comic to images in [outDir], returned in reading order.
     * Detects the real container by magic bytes so a `.cbz` that is actually rar still works.
     */
    fun extractComic(file: File, outDir: File, onProgress: (Int, Int) -> Unit = { _, _ -> }): List<File> {
        // Whatever outDir held before is deleted, so it must be a folder used only for this comic.
        outDir.deleteRecursively(); outDir.mkdirs()
        val files = ArrayList<File>()
        if (isRar(file)) {
            Archive(file).use { rar ->
                val headers = rar.fileHeaders
                    .filter { !it.isDirectory && isImageName(it.fileName) }
                    .sortedWith { a, b -> natural.compare(a.fileName.replace('\\', '/'), b.fileName.replace('\\', '/')) }
                headers.forEachIndexed { i, h ->
                    val dst = File(outDir, "%04d.%s".format(i, h.fileName.substringAfterLast('.').lowercase()))
                    dst.outputStream().use { out -> rar.extractFile(h, out) }
                    // onProgress receives the pages done so far and the total, after each page is
                    // written.
                    files.add(dst); onProgress(i + 1, headers.size)
                }
            }
        } else {
            ZipFile(file).use { z ->
                val pages = z.entries().asSequence()
                    .filter { !it.isDirectory && isImageName(it.name) && !it.name.startsWith("__MACOSX") }
                    .sortedWith(compareBy(natural) { it.name }).toList()
                pages.forEachIndexed { i, e ->
                    val dst = File(outDir, "%04d.%s".format(i, e.name.substringAfterLast('.').lowercase()))
                    z.getInputStream(e).use { input -> dst.outputStream().use { out -> input.copyTo(out) } }
                    files.add(dst); onProgress(i + 1, pages.size)
                }
            }
        }
        // An archive with no image pages raises this error, leaving outDir created but empty.
        if (files.isEmpty()) throw IllegalArgumentException(T.s(R.string.s_465))
        return files
    }

    private val IMG = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "avif")
    /**
     * A name without a dot yields an empty extension, which is never in IMG.
     */
    fun isImageName(n: String) = n.substringAfterLast('.', "").lowercase() in IMG

    /** Natural-numeric comparison: digit runs compare by numeric value. */
    val natural = Comparator<String> { a, b ->
        fun tok(s: String) = Regex("\\d+|\\D+").findAll(s.lowercase()).map { it.value }.toList()
        val ta = tok(a); val tb = tok(b)
        for (i in 0 until minOf(ta.size, tb.size)) {
            val x = ta[i]; val y = tb[i]
            val c = if (x[0].isDigit() && y[0].isDigit()) {
                // Digit runs are compared without leading zeros, first by length, then by text.
                // For example, "page2" sorts before "page10" because "2" has fewer digits, while
                // "007" and "7" count as equal.
                val lc = x.trimStart('0').length.compareTo(y.trimStart('0').length)
                if (lc != 0) lc else x.trimStart('0').compareTo(y.trimStart('0'))
            } else x.compareTo(y)
            if (c != 0) return@Comparator c
        }
        // When all shared tokens are equal, the name with fewer tokens sorts first.
        ta.size.compareTo(tb.size)
    }
}
