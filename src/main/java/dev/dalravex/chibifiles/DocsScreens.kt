/*
 * Three file viewers: an EPUB reader, a comic reader and a converter. Each keeps its state in
 * remember keyed by the path or paths, so another file starts fresh, and long work runs on
 * Dispatchers.IO. The two readers show an error text, a progress indicator or the content, checked
 * in that order. Conversion runs through vm.feat.runBusy with progress reports and a cancel check.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** EPUB reader: the chapter's text, or the table of contents. */
@Composable
fun EpubScreen(vm: AppVm, path: String) {
    val pal = LocalPal.current
    // Keyed by path, so opening another book resets the book, error, chapter and contents toggle.
    // The font size is not keyed and carries over.
    var book by remember(path) { mutableStateOf<Readers.Book?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    val ch = remember(path) { mutableIntStateOf(0) }
    val toc = remember(path) { mutableStateOf(false) }
    // Starts at 16 and is handed to each text block.
    val font = remember { mutableIntStateOf(16) }
    LaunchedEffect(path) {
        // Opening runs on IO, and any exception becomes readable text through ErrText.human.
        runCatching { withContext(Dispatchers.IO) { Readers.openEpub(File(path)) } }
            .onSuccess { book = it }.onFailure { error = ErrText.human(it) }
    }
    Column(Modifier.fillMaxSize().testTag("epub")) {
        // Until the book loads, or if it fails, the title is the file name.
        TopBar(book?.title ?: File(path).name, { vm.back() }) {
            IconButton({ toc.value = !toc.value }, Modifier.testTag("epubToc")) {
                Icon(Icons.AutoMirrored.Filled.List, T.s(R.string.docs_toc), tint = pal.text)
            }
        }
        val b = book
        val err = error
        if (err != null) Text(err, Modifier.padding(16.dp).testTag("epubErr"), color = pal.danger)
        else if (b == null) CircularProgressIndicator(Modifier.padding(16.dp), color = pal.accent)
        else if (toc.value) LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Contents entries are keyed by chapter index. ChapterItem receives the chapter-index
            // and contents-toggle states.
            items(b.chapters.size, ItemsIndexedKey({ i, _ -> i }, b.chapters), ItemsIndexedContentType(b.chapters)) {
                ChapterItem(b.chapters, pal, ch, toc)(this, it)
            }
        } else {
            // ch indexes b.chapters and starts at 0 for each book.
            val chapter = b.chapters[ch.intValue]
            val list = rememberLazyListState()
            // Keyed by chapter index, so each chapter change scrolls the text back to its first
            // block.
            LaunchedEffect(ch.intValue) { list.scrollToItem(0) }
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("epubText"), list) {
                items(chapter.blocks.size) { EpubBlockItem(chapter, pal, font)(this, it) }
            }
        }
    }
}

/** Comic reader: unpacks the CBZ/CBR and shows its pages one by one. */
@Composable
fun ComicScreen(vm: AppVm, path: String) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    var pages by remember(path) { mutableStateOf<List<File>?>(null) }
    var progress by remember(path) { mutableStateOf("") }
    var error by remember(path) { mutableStateOf<String?>(null) }
    var page by remember(path) { mutableIntStateOf(0) }
    LaunchedEffect(path) {
        // launch inside LaunchedEffect ties extraction to the screen, so leaving or switching path
        // cancels it.
        launch(Dispatchers.IO) {
            // Pages are unpacked into the cache folder comic. The callback sets the progress text,
            // so 3 of 12 reads "3 / 12".
            runCatching { Readers.extractComic(File(path), File(ctx.cacheDir, "comic")) { i, n -> progress = "$i / $n" } }
                .onSuccess { pages = it }.onFailure { error = ErrText.human(it) }
        }
    }
    Column(Modifier.fillMaxSize().testTag("comic")) {
        TopBar(File(path).name, { vm.back() })
        val p = pages
        val err = error
        if (err != null) Text(err, Modifier.padding(16.dp).testTag("comicErr"), color = pal.danger)
        else if (p == null) Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(color = pal.accent)
            Text(progress, Modifier.padding(start = 12.dp), color = pal.sub)
        } else {
            Box(Modifier.weight(1f).fillMaxWidth().background(pal.card)) {
                // The page's description uses the 1-based page number.
                ZoomableImage(p[page], T.s(R.string.s_403, page + 1), { }, Modifier.fillMaxSize())
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.Center, Alignment.CenterVertically) {
                // Previous is disabled on the first page and next on the last, so page stays from
                // 0 to size minus 1. With 12 pages the label runs from 1 / 12 to 12 / 12.
                IconButton({ page-- }, enabled = page > 0, modifier = Modifier.testTag("comicPrev")) {
                    Icon(Icons.Default.ChevronLeft, T.s(R.string.s_404), tint = pal.text)
                }
                Text("${page + 1} / ${p.size}", color = pal.text, modifier = Modifier.testTag("comicPage"))
                IconButton({ page++ }, enabled = page < p.size - 1, modifier = Modifier.testTag("comicNext")) {
                    Icon(Icons.Default.ChevronRight, T.s(R.string.s_405), tint = pal.text)
                }
            }
        }
    }
}

/** Converter: the targets the selection allows; the results are saved beside the sources and listed. */
@Composable
fun ConvertScreen(vm: AppVm, paths: List<String>) {
    val pal = LocalPal.current
    // Files, targets and results are remembered per paths list, so a new selection starts with no
    // results.
    val files = remember(paths) { paths.map { File(it) } }
    // The offered targets depend only on the file names.
    val targets = remember(paths) { Converter.targetsFor(files.map { it.name }) }
    val done = remember(paths) { mutableStateListOf<File>() }
    Column(Modifier.fillMaxSize().testTag("convert")) {
        TopBar(T.s(R.string.s_027), { vm.back() })
        LazyColumn(Modifier.weight(1f).padding(16.dp)) {
            items(files) { Text(it.name, color = pal.text) }
            // Results follow the sources, each prefixed with an arrow, and the list grows as each
            // conversion finishes.
            items(done) { Text("→ " + it.name, Modifier.padding(top = 6.dp).testTag("convertOut"), color = pal.accent) }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), Arrangement.SpaceEvenly) {
            // One button per target, and each press converts all the files.
            for (k in targets) Button({ convert(vm, files, k, done) }, Modifier.testTag("convert_" + k.name)) { Text(k.title) }
        }
    }
}

/**
 * PDF merges every file into one PDF in the first file's folder, named after that file and passed
 * through Zipper.uniqueTarget. For example, a.jpg and b.png give a.pdf there. Other kinds convert
 * each file into its own folder.
 */
private fun convert(vm: AppVm, files: List<File>, kind: Converter.Kind, done: SnapshotStateList<File>) =
    vm.feat.runBusy(T.s(R.string.s_027)) { report, cancelled ->
        if (kind == Converter.Kind.PDF) {
            val dir = files[0].absoluteFile.parentFile!!
            done.add(Converter.toPdf(files, Zipper.uniqueTarget(dir, files[0].nameWithoutExtension + ".pdf")))
        } else files.forEachIndexed { i, f ->
            if (cancelled()) throw InterruptedException()
            done.add(Converter.convertImage(f, kind, f.absoluteFile.parentFile!!))
            // Progress counts finished files, so the report reads 2 of 5 after the second.
            report(i + 1L, files.size.toLong())
        }
        T.s(R.string.s_397)
    }
