package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class HomeTileContent(private val tiles: List<Tile>, private val vm: AppVm) :
        @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be below tiles.size, or this throws.
        val t = tiles[index]
        // A tile without a tileStats entry shows an empty string.
        val s = vm.tileStats[t.id]?.first ?: ""
        AnimatedHomeTile(index, t.id, t.title, t.icon, s, t.onClick)
    }
}
