/*
 * Effect cleanup that first detaches the audio listener and then releases the player. Because the
 * listener is removed first, the Compose state is no longer updated from this player during or
 * after release.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(private val player: ExoPlayer, private val listener: AudioPlayerListener) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener); player.release() }
}
