/*
 * Draws the paste icon tinted with the palette accent rather than text color, described from a
 * string resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PasteIcon(pal: Pal) =
    Icon(Icons.Default.ContentPaste, contentDescription = T.s(R.string.s_499), tint = pal.accent)
