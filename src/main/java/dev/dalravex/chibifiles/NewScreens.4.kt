package dev.dalravex.chibifiles

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// PDF viewer screen. It opens the file, renders the current page at screen width,
// and lays out a top bar, page controls and the page image or a progress spinner.
@Composable
fun PdfScreen(vm: AppVm, path: String) {
    val pal = LocalPal.current
    val file = remember(path) { File(path) }
    var renderer by remember { mutableStateOf<PdfRenderer?>(null) }
    var pageCount by remember { mutableIntStateOf(0) }
    var page by remember { mutableIntStateOf(0) }
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    // Screen width in pixels, used as the bitmap width.
    val width = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }.toInt()
    // Guards the renderer, which must not render and close at the same time
    val lock = remember { Any() }
    // If opening fails, renderer stays null and pageCount stays 0, so the render effect returns
    // early and the error text replaces the page area.
    DisposableEffect(path) {
        try {
            val r = PdfRenderer(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            )
            renderer = r
            pageCount = r.pageCount
        } catch (e: Throwable) {
            // A SecurityException gets its own message, and other failures include the exception
            // message.
            error = if (e is SecurityException) T.s(R.string.s_401)
            else T.s(R.string.s_402, e.message)
        }
        onDispose {
            synchronized(lock) { renderer?.close() }
        }
    }
    // This runs again when the renderer first appears and on each page change.
    LaunchedEffect(renderer, page) {
        val r = renderer ?: return@LaunchedEffect
        // Clearing the old page first shows the spinner while the next page renders.
        bmp = null
        bmp = withContext(Dispatchers.Default) {
            // Holding the lock while the page renders makes the close in onDispose wait until this
            // render has finished.
            synchronized(lock) {
                r.openPage(page).use { pdfPage ->
                    val bitmap = Bitmap.createBitmap(
                        width,
                        width * pdfPage.height / pdfPage.width,
                        Bitmap.Config.ARGB_8888
                    )
                    // The page is rendered onto this white fill, so areas the page doesn't paint
                    // show white rather than transparent over the card background.
                    bitmap.eraseColor(Color.WHITE)
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    }
    Column(Modifier.fillMaxSize().testTag("pdf")) {
        TopBar(file.name, { vm.back() }) {
            IconButton({ vm.openExternal(path) }) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null, tint = pal.text)
            }
        }
        val err = error
        if (err != null) {
            Text(
                err,
                Modifier.padding(16.dp).testTag("pdfErr"),
                color = pal.danger
            )
        } else {
            Box(Modifier.weight(1f).fillMaxWidth().background(pal.card)) {
                val bitmap = bmp
                if (bitmap != null) {
                    ZoomableImage(
                        bitmap,
                        T.s(R.string.s_403, page + 1),
                        { },
                        Modifier.fillMaxSize()
                    )
                } else {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.Center),
                        color = pal.accent
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                IconButton(
                    { if (page > 0) page = page - 1 },
                    enabled = page > 0,
                    modifier = Modifier.testTag("pdfPrev")
                ) {
                    Icon(
                        Icons.Default.ChevronLeft,
                        T.s(R.string.s_404),
                        tint = pal.text
                    )
                }
                // Page numbers are shown one-based, while page is zero-based.
                Text(
                    "${page + 1} / $pageCount",
                    color = pal.text,
                    modifier = Modifier.testTag("pdfPage")
                )
                // With pageCount 0 this stays disabled, because page < -1 is never true.
                IconButton(
                    { if (page < pageCount - 1) page = page + 1 },
                    enabled = page < pageCount - 1,
                    modifier = Modifier.testTag("pdfNext")
                ) {
                    Icon(
                        Icons.Default.ChevronRight,
                        T.s(R.string.s_405),
                        tint = pal.text
                    )
                }
            }
        }
    }
}
