/*
 * Packs a restore of one trash entry into a no-argument callback, passing only its id.
 */
package dev.dalravex.chibifiles

internal class RestoreTrashAction(private val vm: AppVm, private val entity: TrashEntity) : () -> Unit {
    override fun invoke() {
        vm.restoreTrash(entity.id)
    }
}
