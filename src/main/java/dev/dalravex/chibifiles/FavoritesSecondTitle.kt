/*
 * Lazy-list item that draws a localized heading in the accent color, padded 16dp at the sides and
 * top and 4dp below.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FavoritesSecondTitle(private val pal: Pal) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            T.s(R.string.s_122),
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
            color = pal.accent
        )
    }
}
