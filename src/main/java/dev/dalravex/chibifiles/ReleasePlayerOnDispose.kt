/*
 * Compose effect cleanup that releases the ExoPlayer on disposal; null players are skipped and
 * release exceptions are swallowed.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

private class ReleasePlayerOnDispose(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player?.release() }
    }
}
