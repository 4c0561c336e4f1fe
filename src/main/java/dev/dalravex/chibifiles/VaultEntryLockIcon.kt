/*
 * Draws the LockOpen icon tinted with pal.text, using the R.string.s_144 text as its content
 * description.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun VaultEntryLockIcon(pal: Pal) {
    Icon(Icons.Default.LockOpen, T.s(R.string.s_144), tint = pal.text)
}
