/*
 * Mirrors an ExoPlayer's playing flag and its duration into Compose state, so that the UI
 * recomposes when either one changes.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class AudioPlayerListener(
    private val playing: MutableState<Boolean>,
    private val p: ExoPlayer,
    private val dur: MutableLongState,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    /**
     * The duration is read again on every playback state change. A negative value, such as one
     * reported before the duration is known, is stored as 0.
     */
    override fun onPlaybackStateChanged(playbackState: Int) { dur.longValue = p.duration.coerceAtLeast(0L) }
}
