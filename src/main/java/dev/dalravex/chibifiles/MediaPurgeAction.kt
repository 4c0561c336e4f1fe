package dev.dalravex.chibifiles

/**
 * Same as MediaRestoreAction, but passes false as the flag.
 */
internal class MediaPurgeAction(private val vm: AppVm, private val item: MediaTrashItem) : () -> Unit { override fun invoke() { vm.actions.mediaTrash(listOf(item), false) } }
