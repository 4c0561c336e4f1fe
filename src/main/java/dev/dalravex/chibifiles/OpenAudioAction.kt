/*
 * A click callback that opens the entry's URI as audio, passing along its name.
 */
package dev.dalravex.chibifiles

internal class OpenAudioAction(
    private val vm: AppVm,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() { vm.openAudio(entry.uri, entry.name) }
}
