/*
 * Invoked, it passes its single trash item to `vm.actions.mediaTrash` with the flag true.
 */
package dev.dalravex.chibifiles

internal class MediaRestoreAction(private val vm: AppVm, private val item: MediaTrashItem) : () -> Unit { override fun invoke() { vm.actions.mediaTrash(listOf(item), true) } }
