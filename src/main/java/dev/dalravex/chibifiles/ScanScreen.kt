/*
 * Runs a page scan as a state machine over ScanStage. A shot from the camera, the gallery or the
 * test hook enters loadShot, which finds the page outline and switches to CROP. The dragged
 * outline is straightened into warped, and the FILTER stage shows its filtered preview. Kept pages
 * collect as files in pages, and PAGES exports them as one PDF. All of this state lives in
 * remembered holders inside ScanScreen and is passed by reference to the helpers, which read and
 * write it directly; the single busy flag is shared by every slow step.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decodes the picked image into a software bitmap, scaled down so its
 * longer side is at most 3000 px; null if decoding fails.
 */
private fun decodeScanShot(context: Context, uri: Uri): Bitmap? =
    runCatching {
        // decodeBitmap calls this lambda with the image's header info before any pixels are
        // decoded, so the allocator and target size set here shape the decode itself rather than a
        // later copy. A software allocator gives a bitmap whose pixels can be read on the CPU,
        // which a hardware bitmap does not allow.
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, uri)
        ) { decoder, info, _ ->
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)

            // The longer side decides the scale, so a portrait 2000×6000 image also ends up
            // 1000×3000.
            val longest = maxOf(info.size.width, info.size.height)
            // Images at or under 3000 px on the long side keep their own size.
            if (longest > 3000) {
                // Both sides are scaled by 3000/longest, keeping the aspect ratio, so 6000×4000
                // becomes 3000×2000. Integer division rounds down.
                decoder.setTargetSize(info.size.width * 3000 / longest,
                    info.size.height * 3000 / longest)
            }
        }
    }.getOrNull()

/** Marks the screen busy while the picked image is decoded on the IO dispatcher, then loads it or reports the failure. */
private suspend fun pickScanShot(
    vm: AppVm,
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    shot: MutableState<Bitmap?>,
    quad: MutableState<DocScan.Quad?>,
    stage: MutableState<ScanStage>
) {
    // Set before the decode starts so the spinner shows while it runs.
    busy.value = true
    // Decoding runs off the main thread. A decode failure comes back as null rather than as an
    // exception.
    val bmp = withContext(Dispatchers.IO) { decodeScanShot(context, uri) }
    // Busy is cleared before either outcome is handled.
    busy.value = false
    // Only a decoded bitmap reaches loadShot; on a failure the stage stays as it was and only a
    // message is posted.
    if (bmp == null) vm.setMessage(T.s(R.string.s_548))
    else loadShot(vm, shot, quad, stage, bmp)
}

/** Shows a new shot for cropping, with the page found in it (or nearly the whole frame). */
internal fun loadShot(vm: AppVm, shot: MutableState<Bitmap?>, quad: MutableState<DocScan.Quad?>, stage: MutableState<ScanStage>, bmp: Bitmap) {
    // The shot is set before the stage, so CROP (which draws nothing while shot is null) has its
    // image.
    shot.value = bmp
    // The quad's points are fractions (0 to 1) of the image's width and height, as the crop canvas
    // reads them; when detection finds nothing, the DocScan.FULL outline gives the user corners to
    // drag.
    quad.value = DocScan.detect(bmp) ?: DocScan.FULL
    stage.value = ScanStage.CROP
}

/** Document scan: shoot or pick a page, straighten it, filter and rotate it, keep pages, export one PDF. */
@Composable
fun ScanScreen(vm: AppVm) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // With skipCamera set, the screen opens on the page list, so tests never start the camera.
    val stage = remember { mutableStateOf(if (ScanTestHook.skipCamera) ScanStage.PAGES else ScanStage.CAMERA) }
    val busy = remember { mutableStateOf(false) }
    val shot = remember { mutableStateOf<Bitmap?>(null) }
    val quad = remember { mutableStateOf<DocScan.Quad?>(null) }
    val warped = remember { mutableStateOf<Bitmap?>(null) }
    val preview = remember { mutableStateOf<Bitmap?>(null) }
    val filter = remember { mutableStateOf(DocScan.Filter.ORIGINAL) }
    // Each kept page is a file whose path is its list key below, so two entries must never share a
    // path.
    val pages = remember { mutableStateListOf<File>() }
    val name = remember { mutableStateOf("") }
    // GetContent returns null when the picker is cancelled, which leaves the stage unchanged.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickScanShot(vm, busy, ctx, uri, shot, quad, stage) }
    }
    LaunchedEffect(Unit) {
        // Test pages are built one after another on the IO dispatcher and appended in order. Each
        // build gets a fresh throwaway preview holder and the shared filter state.
        ScanTestHook.scanPages?.forEach { pages.add(withContext(Dispatchers.IO) { buildScanPage(ctx, it, mutableStateOf(null), filter) }) }
        // A test shot goes through the same loadShot as a real one, so it lands straight in CROP.
        ScanTestHook.scanShot?.let { loadShot(vm, shot, quad, stage, it) }
    }
    // Keyed on both values, so rotating (which replaces warped) or choosing another filter cancels
    // any filter run still going and starts a new one.
    LaunchedEffect(warped.value, filter.value) {
        val w = warped.value ?: return@LaunchedEffect
        // Clearing first hides the stale image and disables Keep until the new preview is ready.
        preview.value = null
        preview.value = withContext(Dispatchers.Default) { ScanFilterTask(w, filter).run() }
    }
    Column(Modifier.fillMaxSize().testTag("scan")) {
        TopBar(T.s(R.string.home_scan), { vm.back() })
        Column(Modifier.weight(1f).fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            when (stage.value) {
                ScanStage.CAMERA -> {
                    if (!ScanTestHook.skipCamera) ScanCamera(vm, busy, { loadShot(vm, shot, quad, stage, it) }, Modifier.weight(1f))
                    TextButton({ pick.launch("image/*") }, Modifier.testTag("scanGallery")) { Text(T.s(R.string.scan_gallery)) }
                }
                ScanStage.CROP -> shot.value?.let { b ->
                    Box(Modifier.weight(1f, false).aspectRatio(b.width.toFloat() / b.height)) {
                        Image(b.asImageBitmap(), null, Modifier.fillMaxSize())
                        // pointerInput is keyed on the bitmap, so a new shot restarts the gesture
                        // handler and resets its corner index.
                        Canvas(Modifier.fillMaxSize().pointerInput(b) {
                            var corner = 0
                            detectDragGestures({ o ->
                                val pts = quad.value?.pts ?: return@detectDragGestures
                                // At drag start, the point nearest the touch becomes the one moved
                                // for the whole drag, measured in pixels after scaling the
                                // fractions by the canvas size. For example, on a 400×600 canvas a
                                // touch at (390, 10) picks a corner at (0.95, 0.02) over one at
                                // (0.05, 0.05).
                                corner = pts.indices.minBy { Offset(pts[it].first * size.width, pts[it].second * size.height).minus(o).getDistance() }
                            }) { _, d ->
                                val pts = quad.value?.pts?.toMutableList() ?: return@detectDragGestures
                                val (x, y) = pts[corner]
                                // The pixel delta becomes a fraction of the canvas and the result
                                // is clamped to 0..1. On a 500 px wide canvas, a 50 px drag moves
                                // x by 0.1, and no corner can leave the image.
                                pts[corner] = (x + d.x / size.width).coerceIn(0f, 1f) to (y + d.y / size.height).coerceIn(0f, 1f)
                                // A new Quad is assigned instead of editing the old list, so the
                                // state change redraws the outline.
                                quad.value = DocScan.Quad(pts)
                            }
                        }) {
                            val pts = quad.value?.pts ?: return@Canvas
                            val path = Path()
                            // The outline joins the points in list order, and close() links the
                            // last point back to the first.
                            pts.forEachIndexed { i, (x, y) -> if (i == 0) path.moveTo(x * size.width, y * size.height) else path.lineTo(x * size.width, y * size.height) }
                            path.close()
                            drawPath(path, pal.accent, style = Stroke(3.dp.toPx()))
                            pts.forEach { (x, y) -> drawCircle(pal.accent, 10.dp.toPx(), Offset(x * size.width, y * size.height)) }
                        }
                    }
                    // The straighten step gets the full shot and the current quad, along with the
                    // busy, warped and stage holders.
                    Button({ scope.launch { ScanWarpTask(busy, b, quad, warped, stage).run() } }, Modifier.testTag("scanStraighten")) {
                        Text(T.s(R.string.scan_straighten))
                    }
                }
                ScanStage.FILTER -> warped.value?.let { w ->
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        preview.value?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Shows one chip per Filter entry, selected when it equals filter.value. A
                        // tap only changes the state; the preview effect above does the work.
                        for (f in DocScan.Filter.entries) FilterChip(filter.value == f, { filter.value = f }, { Text(f.title) },
                            Modifier.testTag("filter_" + f.name))
                    }
                    Row {
                        // Each tap turns the current warped bitmap a further 90 degrees, which
                        // restarts the preview effect.
                        TextButton({ warped.value = DocScan.rotate(w, 90) }, Modifier.testTag("scanRotate")) { Text(T.s(R.string.scan_rotate)) }
                        // Keep stays disabled until a preview exists, so scanCapture only runs
                        // once the image for the current rotation and filter has been produced.
                        Button({ scope.launch { scanCapture(pages, vm, busy, ctx, w, preview, filter, shot, warped, stage) } },
                            Modifier.testTag("scanKeep"), enabled = preview.value != null) { Text(T.s(R.string.scan_keep)) }
                    }
                }
                ScanStage.PAGES -> {
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Keyed by file path so rows keep their identity when a page above is
                        // deleted; Compose requires these keys to be distinct.
                        itemsIndexed(pages, key = { _, f -> f.path }) { i, _ ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.weight(1f)) { ScanPageItem(i, pages, pal, pages) }
                                TextButton(deletePage(pages, i), Modifier.testTag("scanDelete")) { Text(T.s(R.string.s_542), color = pal.danger) }
                            }
                        }
                    }
                    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth().testTag("scanName"),
                        label = { Text(T.s(R.string.s_406)) }, placeholder = { Text(T.s(R.string.s_569)) }, singleLine = true)
                    Row {
                        TextButton({ stage.value = ScanStage.CAMERA }, Modifier.testTag("scanAdd")) { Text(T.s(R.string.scan_add)) }
                        // The export gets a copy of the page list taken at the tap, so later edits
                        // to pages do not change what it receives.
                        Button({ scope.launch { exportPdf(busy, pages.toList(), name, pages, vm) } }, Modifier.testTag("scanExport"),
                            enabled = pages.isNotEmpty()) { Text(T.s(R.string.scan_export)) }
                    }
                }
            }
            if (busy.value) CircularProgressIndicator(color = pal.accent)
        }
    }
}

/** The camera preview and its shutter; asks for the camera permission first. */
@Composable
private fun ScanCamera(vm: AppVm, busy: MutableState<Boolean>, onShot: (Bitmap) -> Unit, modifier: Modifier) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered so the same ImageCapture instance is both bound to the camera and used by the
    // shutter across recompositions.
    val capture = remember { ImageCapture.Builder().build() }
    // Checked once at first composition; later changes arrive only through the permission result
    // below.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Runs once on entry. If the user refuses, granted stays false, so no preview is shown and the
    // shutter stays disabled.
    LaunchedEffect(Unit) { if (!granted) ask.launch(Manifest.permission.CAMERA) }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The factory runs once for the view. It fetches the camera provider asynchronously and
        // binds on the main executor once the provider is ready.
        if (granted) AndroidView({ c ->
            PreviewView(c).also { pv ->
                val f = ProcessCameraProvider.getInstance(c)
                f.addListener({
                    runCatching {
                        val preview = Preview.Builder().build().also { it.setSurfaceProvider(pv.surfaceProvider) }
                        // unbindAll comes first so binding again does not clash with use cases
                        // that are already bound. Preview and capture are bound together to the
                        // back camera for the lifecycle owner's lifetime.
                        f.get().run { unbindAll(); bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture) }
                    }.onFailure { vm.setMessage(T.s(R.string.s_577, it.message)) }
                }, ContextCompat.getMainExecutor(c))
            }
        }, Modifier.weight(1f).fillMaxWidth())
        // Busy disables this button until the callback clears it, so only one capture runs at a
        // time.
        Button({
            busy.value = true
            val file = File(ctx.cacheDir, "shot_${System.nanoTime()}.jpg")
            // The callback runs on the IO dispatcher's executor and gets the target file, a setter
            // for busy, the onShot handler and the view model.
            capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), Dispatchers.IO.asExecutor(),
                ScanCaptureCallback(file, { busy.value = it }, onShot, vm))
        }, enabled = granted && !busy.value) { Text(T.s(R.string.scan_shoot)) }
    }
}
