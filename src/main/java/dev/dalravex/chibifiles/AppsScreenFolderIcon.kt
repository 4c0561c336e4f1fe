/*
 * Draws an open-folder icon tinted with the palette's accent colour, with a localized content
 * description for screen readers.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AppsScreenFolderIcon(pal: Pal) {
    Icon(
        imageVector = Icons.Default.FolderOpen,
        contentDescription = T.s(R.string.s_268),
        tint = pal.accent,
    )
}
