package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

/**
 * Sets the album to this bucket, replacing any earlier choice, and switches mode to ALBUM.
 */
internal class AlbumSelectAction(
    private val bucket: String,
    private val albumDelegate: MutableState<String?>,
    private val modeDelegate: MutableState<PhotoMode>
) : Function0<Unit> {
    override operator fun invoke() {
        this.albumDelegate.value = this.bucket
        this.modeDelegate.value = PhotoMode.ALBUM
    }
}
