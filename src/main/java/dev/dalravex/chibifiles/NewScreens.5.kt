package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits two Texts without a container, so the caller's layout decides how they stack.
 */
@Composable private fun PropRow(label: String, value: String) {
    val pal = LocalPal.current
    Text(label, fontSize = 12.sp, color = pal.sub)
    // Bottom padding on the value spaces consecutive rows apart.
    Text(value, modifier = Modifier.padding(bottom = 10.dp), color = pal.text)
}
