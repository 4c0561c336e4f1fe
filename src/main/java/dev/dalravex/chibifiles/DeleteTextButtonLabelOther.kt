/*
 * Identical to DeleteTextButtonLabel: string s_003 rendered as row text in pal.danger.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DeleteTextButtonLabelOther(pal: Pal) {
    Text(T.s(R.string.s_003), color = pal.danger)
}
