package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Row content for each favorite in the lazy list. */
@Composable
fun LazyItemScope.FavoritesItemContent(items: List<Any>, vm: AppVm, f: Features, index: Int) {
    // Throws ClassCastException if items holds anything other than a FavoriteEntity.
    val fav = items[index] as FavoriteEntity
    // Remembered open action, recreated when vm or the entry changes
    val onOpen = remember(vm, fav) { FavoriteOpenAction(vm, fav) }
    // Remembered remove action, recreated when f or the entry changes
    val onRemove = remember(f, fav) { FavoriteToggleAction(f, fav) }
    PlaceRow(fav.title, fav.path, Icons.Default.Star, onOpen, onRemove)
}
