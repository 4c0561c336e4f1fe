/*
 * A click handler that toggles the item's selection while selecting, and otherwise passes the item
 * to tapFile.
 */
package dev.dalravex.chibifiles

private class SelectOrTapAction(
    private val selecting: Boolean,
    private val vm: AppVm,
    private val item: FileItem,
) : () -> Unit {
    override fun invoke() {
        if (selecting) vm.toggleSelect(item.path) else vm.tapFile(item)
    }
}
