/*
 * Draws the close icon in the palette text color, with an accessibility description from a string
 * resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CloseIcon(pal: Pal) = Icon(Icons.Default.Close, contentDescription = T.s(R.string.s_014), tint = pal.text)
