/*
 * A cleanup result for effects that have nothing to release; dispose does nothing.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.DisposableEffectResult

internal class NoopDisposable : DisposableEffectResult {
    override fun dispose() {}
}
