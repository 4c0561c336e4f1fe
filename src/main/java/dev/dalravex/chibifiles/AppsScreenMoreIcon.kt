/*
 * Draws a vertical three-dot icon tinted with the palette's text colour instead of its accent
 * colour, with a localized description.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AppsScreenMoreIcon(pal: Pal) {
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = T.s(R.string.s_278),
        tint = pal.text,
    )
}
