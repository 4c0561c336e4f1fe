/*
 * Lazy-list item that draws a localized hint at 13sp in the palette's secondary color. It has 16dp
 * side insets and no vertical padding, so its spacing comes from the items next to it.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FavoritesHint(private val pal: Pal) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            T.s(R.string.s_121),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = pal.sub,
            fontSize = 13.sp
        )
    }
}
