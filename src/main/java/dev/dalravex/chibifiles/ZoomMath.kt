package dev.dalravex.chibifiles

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** Pure pinch/double-tap geometry, kept out of the Compose layer. Model: the
 *  image is scaled about its center, then translated by `offset`. */
object ZoomMath {
    const val MIN = 1f
    const val MAX = 5f
    const val DOUBLE_TAP = 2.5f

    fun clampScale(s: Float): Float = s.coerceIn(MIN, MAX)

    /** Keep the image from panning past its edges: the overflow (image bigger
     *  than the box) on each axis bounds the allowed offset. When the image
     *  fits on an axis (scale 1), the overflow is 0 → offset pinned to 0. */
    fun clampOffset(o: Offset, scale: Float, size: IntSize): Offset {
        // Example: width 1000 at scale 3 allows ±1000. Scale must be at least MIN: below 1 the
        // bound goes negative and coerceIn throws.
        val maxX = size.width * (scale - 1f) / 2f
        val maxY = size.height * (scale - 1f) / 2f
        return Offset(o.x.coerceIn(-maxX, maxX), o.y.coerceIn(-maxY, maxY))
    }

    /** Double-tap: zoom out to fit if already zoomed, else zoom in 2.5×
     *  centered on the tap point. Returns the new (scale, offset). */
    fun doubleTap(scale: Float, tap: Offset, size: IntSize): Pair<Float, Offset> {
        // The 0.01 margin absorbs float drift after pinching back to 1.
        if (scale > MIN + 0.01f) return MIN to Offset.Zero
        val center = Offset(size.width / 2f, size.height / 2f)
        // Move the tapped point toward the center as it scales.
        val newOffset = (center - tap) * (DOUBLE_TAP - 1f)
        return DOUBLE_TAP to clampOffset(newOffset, DOUBLE_TAP, size)
    }
}
