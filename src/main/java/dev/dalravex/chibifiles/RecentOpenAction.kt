/*
 * Callback that asks the view model to open a recent entry's path with its title.
 */
package dev.dalravex.chibifiles

class RecentOpenAction(private val vm: AppVm, private val entity: RecentEntity) : () -> Unit {
    override fun invoke() { vm.openPath(entity.path, entity.title) }
}
