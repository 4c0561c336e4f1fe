/*
 * Packs a purge of one trash entry into a no-argument callback, passing only its id.
 */
package dev.dalravex.chibifiles

internal class PurgeTrashAction(private val vm: AppVm, private val entity: TrashEntity) : () -> Unit {
    override fun invoke() {
        vm.purgeTrash(entity.id)
    }
}
