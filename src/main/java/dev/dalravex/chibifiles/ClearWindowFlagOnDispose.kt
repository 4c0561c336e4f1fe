/*
 * Compose effect cleanup that clears FLAG_SECURE from the given window on disposal; a null window
 * is skipped.
 */
package dev.dalravex.chibifiles

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClearWindowFlagOnDispose(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
