/*
 * Renders one photo grid cell by index and remembers its click action, so recomposition reuses it
 * until the index map, entry or vm changes.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PhotoGridItem(
    private val items: List<PhotoEntry>,
    private val vm: AppVm,
    private val indexOf: Map<String, Int>,
) {
    @Composable
    fun LazyGridItemScope.invoke(i: Int) {
        val entry = items[i]
        val onClick = remember(indexOf, entry, vm) { OpenPhotoAction(indexOf, entry, vm) }
        PhotoCell(vm, entry, onClick, "photo_${entry.id}")
    }
}
