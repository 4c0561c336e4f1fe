/*
 * Builds one scan page on the IO dispatcher and appends it to pages. It then clears the shot and
 * warped bitmaps, returns to the camera or the page list, and reports the new page count.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanCapture(
    pages: SnapshotStateList<File>,
    vm: AppVm,
    busy: MutableState<Boolean>,
    ctx: Context,
    w: Bitmap,
    preview: MutableState<Bitmap?>,
    filter: MutableState<DocScan.Filter>,
    shot: MutableState<Bitmap?>,
    warped: MutableState<Bitmap?>,
    stage: MutableState<ScanStage>,
) {
    busy.value = true
    val file = withContext(Dispatchers.IO) { buildScanPage(ctx, w, preview, filter) }
    pages.add(file)
    busy.value = false; shot.value = null
    // When ScanTestHook.skipCamera is set, the flow goes to the page list instead of the camera.
    warped.value = null; stage.value = if (ScanTestHook.skipCamera) ScanStage.PAGES else ScanStage.CAMERA
    vm.message = T.s(R.string.s_559, pages.size)
}
