/*
 * Draws the filled Search icon tinted with pal.text, with its content description taken from a
 * string resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun HomeSearchIcon(pal: Pal) {
        Icon(
                Icons.Default.Search,
                contentDescription = T.s(R.string.s_287),
                tint = pal.text)
    }
