/*
 * Shows a filled star in a fixed color when fav is true, otherwise an outlined star in the palette
 * text color. The description is the same in both states.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun FavoriteIcon(fav: Boolean, pal: Pal) =
    Icon(
        if (fav) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription = T.s(R.string.s_120),
        tint = if (fav) Color(0xFFFFC107) else pal.text,
    )
