/*
 * Opens the photo viewer at indexOf's position for the photo's uri; unlisted uris do nothing.
 */
package dev.dalravex.chibifiles

internal class OpenPhotoAction(
    private val indexOf: Map<String, Int>,
    private val ph: PhotoEntry,
    private val vm: AppVm
) : Function0<Unit> {
    override operator fun invoke() {
        val idx = this.indexOf[this.ph.uri]
        if (idx != null) this.vm.openPhotoViewer(idx)
    }
}
