/*
 * Draws the filled Material up-arrow icon, tinted with the palette's text color, with a content
 * description from a string resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable internal fun ArrowUpIcon(pal: Pal) = Icon(Icons.Default.ArrowUpward, T.s(R.string.s_562), tint = pal.text)
