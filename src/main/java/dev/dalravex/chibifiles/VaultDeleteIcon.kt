/*
 * Draws the Delete icon tinted with pal.danger, using the R.string.s_143 text as its content
 * description.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun VaultDeleteIcon(pal: Pal) {
    Icon(Icons.Default.Delete, T.s(R.string.s_143), tint = pal.danger)
}
