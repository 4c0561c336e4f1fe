/*
 * Draws the copy icon in the palette text color, with an accessibility description from a string
 * resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CopyIcon(pal: Pal) = Icon(Icons.Default.ContentCopy, contentDescription = T.s(R.string.s_494), tint = pal.text)
