/*
 * Draws the LockOpen icon tinted with pal.text, described by R.string.s_142; VaultEntryLockIcon
 * differs only in its string.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun VaultFolderLockIcon(pal: Pal) {
    Icon(Icons.Default.LockOpen, T.s(R.string.s_142), tint = pal.text)
}
