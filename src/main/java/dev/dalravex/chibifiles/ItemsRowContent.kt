package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/** LazyColumn row item: a [FileRow] with its own context menu open state,
 * tap/long-press selection, and rename opening from the row or the context
 * menu, followed by a divider. */
internal fun itemsRowContent(
    items: List<FileItem>,
    pal: Pal,
    vm: AppVm,
    selecting: Boolean,
    renameTarget: MutableState<FileItem?>,
    newName: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val f = items[index]
    // Per-row open state of the context menu.
    val menuOpen = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Tap and long-press lambdas are keyed on selecting, vm and the item, so entering or
        // leaving selection mode rebuilds them.
        FileRow(
            item = f,
            isSelected = f.path in vm.selected,
            onClick = remember(selecting, vm, f) { tapOrSelect(selecting, vm, f) },
            onLongPress = remember(selecting, vm, f) { selectOrMenu(selecting, vm, f, menuOpen) },
            onRename = remember(f) { startRenameRow(f, renameTarget, newName) },
        )
        // The dismiss callback needs no key because menuOpen is remembered once for this row and
        // never replaced.
        FileContextMenu(f, menuOpen.value, remember { closeMenu(menuOpen) }, vm,
            onRename = remember(f) { startRenameMenu(f, renameTarget, newName) },
        )
    }
    HorizontalDivider(color = pal.sep)
}
