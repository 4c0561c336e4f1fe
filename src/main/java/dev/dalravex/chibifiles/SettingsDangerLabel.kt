/*
 * Shows the s_108 string in the palette's danger color; TrashDangerLabel renders the same text.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SettingsDangerLabel(pal: Pal) = Text(T.s(R.string.s_108), color = pal.danger)
