/*
 * Renders the grid cell for items[index]: a FileGridItem with a FileContextMenu laid over it in a
 * top-start Box. The remembered per-cell menu flag decides whether the menu is expanded, and is
 * passed to selectOrMenu on long-click and to closeMenu on dismiss. Taps go through tapOrSelect.
 * Rename writes into the caller-owned renameTarget and newName states. The cell shows as selected
 * when the item's path is in vm.selected.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun LazyGridItemScope.BrowserScreenGridItem(
        items: List<FileItem>,
        vm: AppVm,
        selecting: Boolean,
        renameTarget: MutableState<FileItem?>,
        newName: MutableState<String>,
        index: Int) {
    // index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val item = items[index]
    // Whether the context menu of this item is shown
    val menu = remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        FileGridItem(
                item = item,
                selected = item.path in vm.selected,
                onClick = remember(selecting, vm, item) {
                    tapOrSelect(selecting, vm, item)
                },
                onLongClick = remember(selecting, vm, item) {
                    selectOrMenu(selecting, vm, item, menu)
                })
        FileContextMenu(
                item = item,
                expanded = menu.value,
                onDismiss = remember { closeMenu(menu) },
                vm = vm,
                onRename = remember(item) {
                    startRename(item, renameTarget, newName)
                })
    }
}
