/*
 * A click callback that routes a media entry by its MIME prefix to the video player, the audio
 * player or openMediaItem.
 */
package dev.dalravex.chibifiles

internal class OpenMediaAction(private val entry: MediaEntry, private val vm: AppVm) : () -> Unit {
    override fun invoke() {
        // For example, "video/mp4" opens the video player, while "image/png" matches neither
        // prefix and goes to openMediaItem.
        if (entry.mime.startsWith("video/")) vm.openVideo(entry.uri, entry.name)
        else if (entry.mime.startsWith("audio/")) vm.openAudio(entry.uri, entry.name)
        else vm.openMediaItem(entry)
    }
}
