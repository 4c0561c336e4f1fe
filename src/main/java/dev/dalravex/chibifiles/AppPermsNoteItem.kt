/*
 * Shows a fixed note string in the palette's secondary colour with 24 dp padding. Content extends
 * LazyItemScope, so it can only run inside a lazy list item.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppPermsNoteItem(private val pal: Pal) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            T.s(R.string.s_434), Modifier.padding(24.dp),
            color = pal.sub
        )
    }
}
