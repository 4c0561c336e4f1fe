/*
 * Closes a shared PDF renderer once the composable leaves composition, holding the caller's lock
 * so the close cannot overlap other code that holds it.
 */
package dev.dalravex.chibifiles

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

/** Closes the shared renderer when the viewer leaves composition. */
@Composable private fun PdfRendererDisposer(lock: Any, rendererState: MutableState<PdfRenderer?>) =
    DisposableEffect(Unit) {
        // Nulling the state after close stops later readers from getting a closed renderer.
        onDispose { synchronized(lock) { rendererState.value?.close(); rendererState.value = null } }
    }
