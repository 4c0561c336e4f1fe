/*
 * Callback that stores bucket as the selected album, then switches the photo mode to ALBUM.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal class AlbumSelectAction(
    private val bucket: String,
    private val album: MutableState<String?>,
    private val mode: MutableState<PhotoMode>
) : Function0<Unit> {
    override operator fun invoke() {
        this.album.value = this.bucket
        this.mode.value = PhotoMode.ALBUM
    }
}
