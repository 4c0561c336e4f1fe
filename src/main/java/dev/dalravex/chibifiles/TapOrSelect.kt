package dev.dalravex.chibifiles

/** Tap handler: toggles the item's selection in selection mode, otherwise
 * passes the tap on to [AppVm.tapFile]. */
internal fun tapOrSelect(selecting: Boolean, vm: AppVm, item: FileItem): () -> Unit = {
    if (selecting) vm.toggleSelect(item.path) else vm.tapFile(item)
}
