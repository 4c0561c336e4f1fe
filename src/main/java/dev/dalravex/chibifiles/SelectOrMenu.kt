/*
 * Long-press callback: toggles the item's selection while selecting, otherwise opens the item's
 * menu.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal fun selectOrMenu(
    selecting: Boolean,
    vm: AppVm,
    item: FileItem,
    menuState: MutableState<Boolean>,
): () -> Unit = {
    if (selecting) vm.toggleSelect(item.path) else menuState.value = true
}
