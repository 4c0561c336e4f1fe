package dev.dalravex.chibifiles

import android.graphics.Bitmap

/**
 * Test-only hook for the scan flow: `skipCamera` skips the camera,
 * `scanPages` supplies the scanned pages and `scanShot` a single shot.
 */
internal object ScanTestHook {
    /**
     * Singleton state, so each value persists until reassigned.
     */
    var skipCamera: Boolean = false
    /**
     * Null means no pages supplied.
     */
    var scanPages: List<Bitmap>? = null
    var scanShot: Bitmap? = null
}
