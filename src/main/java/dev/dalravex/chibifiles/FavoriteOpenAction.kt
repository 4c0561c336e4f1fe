/*
 * Callback that opens a favorite's path under its title.
 */
package dev.dalravex.chibifiles

class FavoriteOpenAction(private val vm: AppVm, private val entity: FavoriteEntity) : () -> Unit {
    override fun invoke() { vm.openPath(entity.path, entity.title) }
}
