/*
 * Draws the new-folder icon in the palette text color, with an accessibility description taken
 * from a string resource.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun NewFolderIcon(pal: Pal) =
    Icon(Icons.Default.CreateNewFolder, contentDescription = T.s(R.string.s_501), tint = pal.text)
