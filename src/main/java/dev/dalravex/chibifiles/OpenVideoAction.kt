/*
 * A click callback that opens the entry's URI as video, passing along its name.
 */
package dev.dalravex.chibifiles

internal class OpenVideoAction(
    private val vm: AppVm,
    private val entry: MediaEntry,
) : () -> Unit {
    override fun invoke() { vm.openVideo(entry.uri, entry.name) }
}
