package dev.dalravex.chibifiles

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Warp step of ScanScreen: straightens the shot along the quad, then moves on to the filter stage
internal class ScanWarpTask(private val busy: MutableState<Boolean>, private val bitmap: Bitmap, private val quad: MutableState<DocScan.Quad?>, private val warped: MutableState<Bitmap?>, private val stage: MutableState<ScanStage>) {
    suspend fun run() {
        busy.value = true
        // The warp runs on Dispatchers.Default, and state is written only after it returns.
        val w = withContext(
            Dispatchers.Default
        ) {
            DocScan.warp(bitmap, quad.value ?: DocScan.FULL)
        }
        // warped is set before stage moves to FILTER, so the filter stage finds the page ready.
        warped.value = w
        busy.value = false
        stage.value = ScanStage.FILTER
    }
}
