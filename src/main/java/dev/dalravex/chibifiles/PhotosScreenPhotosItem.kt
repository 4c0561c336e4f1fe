/*
 * Renders one photo cell, pairing the PhotoEntry at idx with a remembered OpenPhotoAction and a
 * per-photo test tag.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Grid cell for one photo.
@Composable
fun LazyGridItemScope.PhotosScreenPhotosItem(src: List<PhotoEntry>, idx: Int, vm: AppVm, indexOf: Map<String, Int>) {
    val p = src[idx]
    val onClick = remember(indexOf, p, vm) { OpenPhotoAction(indexOf, p, vm) }
    PhotoCell(vm, p, onClick, "photo_${p.id}")
}
