package dev.dalravex.chibifiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the picked image into a software bitmap, scaled down so its
 * longer side is at most 3000 px; null if decoding fails.
 */
private fun decodeScanShot(context: Context, uri: Uri): Bitmap? =
    runCatching {
        ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(context.contentResolver, uri)
        ) { decoder, info, _ ->
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)

            val longest = maxOf(info.size.width, info.size.height)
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
    busy.value = true
    // Decoding runs off the main thread. A decode failure comes back as null rather than as an
    // exception.
    val bmp = withContext(Dispatchers.IO) { decodeScanShot(context, uri) }
    // Busy is cleared before either outcome is handled.
    busy.value = false
    if (bmp == null) vm.setMessage(T.s(R.string.s_548))
    else loadShot(vm, shot, quad, stage, bmp)
}
