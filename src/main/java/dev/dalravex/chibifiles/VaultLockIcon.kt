/*
 * Draws the closed Lock icon tinted with pal.text, using the R.string.s_125 text as its content
 * description.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun VaultLockIcon(pal: Pal) {
    Icon(Icons.Default.Lock, T.s(R.string.s_125), tint = pal.text)
}
