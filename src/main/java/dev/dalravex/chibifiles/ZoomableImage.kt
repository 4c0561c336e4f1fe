/*
 * Shows one image that the user can zoom and pan. Pinch and pan gestures go through a
 * transformable state, and taps go through a tap detector. Both write the same scale and offset,
 * and a graphics layer applies them to the drawn image. The layout size is measured once and
 * shared with the offset and double-tap math.
 */
package dev.dalravex.chibifiles

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImage

/**
 * An image (a Bitmap, or anything Coil loads: file, uri) that pinches and double-taps to zoom with
 * [ZoomMath]; a single tap calls [onToggleFullscreen]. Unzoomed, a one-finger drag is left to the
 * parent (a pager swipes on).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ZoomableImage(model: Any?, description: String?, onToggleFullscreen: () -> Unit, modifier: Modifier = Modifier) {
    // Keyed on model, so a new image starts again at ZoomMath.MIN with a zero offset. size is not
    // keyed because it belongs to the layout, not to the image.
    var scale by remember(model) { mutableFloatStateOf(ZoomMath.MIN) }
    var offset by remember(model) { mutableStateOf(Offset.Zero) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val state = rememberTransformableState { zoom, pan, _ ->
        scale = ZoomMath.clampScale(scale * zoom)
        // This uses the scale set on the line above, so the offset is limited by the zoom after
        // this gesture step. Until the first measure, size is IntSize.Zero.
        offset = ZoomMath.clampOffset(offset + pan, scale, size)
    }
    // The gesture modifiers come before graphicsLayer, so touches are read in the unscaled layout.
    // clipToBounds keeps the enlarged drawing inside that layout.
    val m = modifier.clipToBounds().onSizeChanged { size = it }
        .pointerInput(model) {
            // Keyed on model, so the detector restarts with a new image. doubleTap returns a
            // (scale, offset) pair that replaces both values together.
            detectTapGestures(
                onDoubleTap = { tap -> ZoomMath.doubleTap(scale, tap, size).let { scale = it.first; offset = it.second } },
                onTap = { onToggleFullscreen() },
            )
        }
        .transformable(state, canPan = { scale > ZoomMath.MIN })
        .graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y }
    // A Bitmap is drawn directly. Any other model, null included, goes to Coil's AsyncImage.
    if (model is Bitmap) Image(model.asImageBitmap(), description, m, contentScale = ContentScale.Fit)
    else AsyncImage(model, description, m, contentScale = ContentScale.Fit)
}
