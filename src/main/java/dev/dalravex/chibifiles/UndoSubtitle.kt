/*
 * Shows a padded subtitle line in a lazy undo list, using a string resource drawn in the palette's
 * secondary colour.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.UndoSubtitle(pal: Pal) {
    Text(
        T.s(R.string.s_594),
        Modifier.padding(24.dp),
        color = pal.sub
    )
}
