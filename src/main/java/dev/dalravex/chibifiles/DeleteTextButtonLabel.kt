/*
 * Shows string resource s_003 as row text, tinted with the palette's danger colour.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DeleteTextButtonLabel(pal: Pal) {
    Text(T.s(R.string.s_003), color = pal.danger)
}
