/*
 * Shows tiles[index] as an AnimatedHomeTile, using the first value of its vm.tileStats entry, or
 * "" when that entry is absent.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.Composable

@Composable
internal fun HomeTileContent(tiles: List<Tile>, vm: AppVm, index: Int) {
        val t = tiles[index]
        val s = vm.tileStats[t.id]?.first ?: ""
        AnimatedHomeTile(index, t.id, t.title, t.icon, s, t.onClick)
}
