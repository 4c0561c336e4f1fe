/*
 * A callback that passes its captured item to vm.openWith each time it is invoked.
 */
package dev.dalravex.chibifiles

internal class SearchOpenWithAction(private val vm: AppVm, private val item: FileItem) :
        () -> Unit {
    override fun invoke() {
        vm.openWith(item)
    }
}
