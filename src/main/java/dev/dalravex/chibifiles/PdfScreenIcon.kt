/*
 * Shows the apps icon tinted with the palette's text color, with a localized content description.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable private fun PdfScreenIcon(pal: Pal) =
    Icon(Icons.Default.Apps, contentDescription = T.s(R.string.s_026), tint = pal.text)
