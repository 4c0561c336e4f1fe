/*
 * Draws the sort icon in the palette text color, with an accessibility description from a string
 * resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SortIcon(pal: Pal) = Icon(Icons.Default.Sort, contentDescription = T.s(R.string.s_500), tint = pal.text)
