/*
 * Shows the filled Material delete icon, tinted with the palette's danger color, with a content
 * description from a string resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable internal fun DeleteIcon(pal: Pal) = Icon(Icons.Default.Delete, T.s(R.string.s_003), tint = pal.danger)
