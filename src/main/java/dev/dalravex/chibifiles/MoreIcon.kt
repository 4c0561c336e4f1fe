/*
 * Draws the vertical-dots icon in the palette text color; being private, it can be called only
 * from code in this file.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun MoreIcon(pal: Pal) = Icon(Icons.Default.MoreVert, contentDescription = T.s(R.string.s_286), tint = pal.text)
