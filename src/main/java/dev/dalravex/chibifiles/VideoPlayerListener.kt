/*
 * Logs playback errors and puts a message into shared Compose state, falling back to a string
 * resource when the error has no message.
 */
package dev.dalravex.chibifiles

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class VideoPlayerListener(
    private val ctx: Context,
    private val errorState: MutableState<String?>,
) : Player.Listener {
    override fun onPlayerError(e: PlaybackException) {
        CrashLog.log(ctx, "videoPlayback", e)
        errorState.value = e.message ?: T.s(R.string.s_300)
    }
}
