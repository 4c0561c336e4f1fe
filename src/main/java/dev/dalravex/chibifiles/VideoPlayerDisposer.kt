/*
 * Tears down a video player when its Compose effect leaves. It detaches the view, unhooks the
 * error listener, then stops and releases the player, and logs any failure instead of throwing it.
 */
package dev.dalravex.chibifiles

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class VideoPlayerDisposer(
    private val scope: DisposableEffectScope,
    private val player: ExoPlayer?,
    private val listener: VideoPlayerListener,
    private val playerViewState: MutableState<PlayerView?>,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching {
            // Detaches the view first so it does not keep a released player.
            playerViewState.value?.player = null
            player?.apply {
                removeListener(listener)
                stop()
                clearMediaItems()
                release()
            }
        }.onFailure { CrashLog.log(ctx, "videoRelease", it) }
    }
}
