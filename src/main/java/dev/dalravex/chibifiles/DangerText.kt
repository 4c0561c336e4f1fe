/*
 * Shows one fixed string in the palette's danger color, as a private composable for use inside a
 * row.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DangerText(pal: Pal) {
    Text(T.s(R.string.s_542), color = pal.danger)
}
