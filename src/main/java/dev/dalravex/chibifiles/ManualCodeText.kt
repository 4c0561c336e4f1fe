/*
 * Displays the given manual code in large monospace accent text. The nearbyManualCode tag lets UI
 * tests find it.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

@Composable
internal fun ManualCodeText(p: Pal, mc: String) {
    Text(
        mc,
        modifier = Modifier.testTag("nearbyManualCode"),
        color = p.accent,
        fontSize = 28.sp,
        fontFamily = FontFamily.Monospace
    )
}
