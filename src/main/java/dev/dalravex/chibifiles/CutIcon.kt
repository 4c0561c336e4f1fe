/*
 * Draws the cut icon in the palette text color, with an accessibility description from a string
 * resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CutIcon(pal: Pal) = Icon(Icons.Default.ContentCut, contentDescription = T.s(R.string.s_495), tint = pal.text)
