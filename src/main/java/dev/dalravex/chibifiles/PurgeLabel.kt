/*
 * Shows the s_516 string in pal.danger; its body matches MediaPurgeLabel exactly.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PurgeLabel(pal: Pal) = Text(T.s(R.string.s_516), color = pal.danger)
