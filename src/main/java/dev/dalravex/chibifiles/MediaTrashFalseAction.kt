package dev.dalravex.chibifiles

/**
 * Same as MediaTrashTrueAction, but passes false as the flag.
 */
internal class MediaTrashFalseAction(private val vm: AppVm, private val item: MediaTrashItem) : () -> Unit { override fun invoke() { vm.actions.mediaTrash(listOf(item), false) } }
