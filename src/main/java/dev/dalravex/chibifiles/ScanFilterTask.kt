package dev.dalravex.chibifiles

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// Filter step of ScanScreen: applies the chosen filter to the warped page
internal class ScanFilterTask(private val w: Bitmap, private val filter: MutableState<DocScan.Filter>) {
    suspend fun run(): Bitmap {
        // Runs on the caller's dispatcher; filter is read at call time.
        return DocScan.apply(w, filter.value)
    }
}
