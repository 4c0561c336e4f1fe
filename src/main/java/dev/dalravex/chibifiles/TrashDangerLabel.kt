/*
 * Same row label as SettingsDangerLabel: the s_108 string drawn in pal.danger.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TrashDangerLabel(pal: Pal) = Text(T.s(R.string.s_108), color = pal.danger)
