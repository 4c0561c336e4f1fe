/*
 * Draws the filled Delete icon tinted pal.danger, with string s_003 as content description.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun DeleteVaultIcon(pal: Pal) {
    Icon(Icons.Default.Delete, T.s(R.string.s_003), tint = pal.danger)
}
