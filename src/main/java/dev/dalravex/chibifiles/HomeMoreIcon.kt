/*
 * Draws the filled MoreVert icon tinted with pal.text, with its content description taken from a
 * string resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun HomeMoreIcon(pal: Pal) {
        Icon(
                Icons.Default.MoreVert,
                contentDescription = T.s(R.string.s_286),
                tint = pal.text)
    }
