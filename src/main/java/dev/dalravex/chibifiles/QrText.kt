/*
 * Shows a string in the palette's primary text colour with vertical padding.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun QrText(text: String, pal: Pal) {
    // The qrText test tag lets UI tests find this text.
    Text(
        text,
        modifier = Modifier.padding(vertical = 6.dp).testTag("qrText"),
        color = pal.text,
    )
}
