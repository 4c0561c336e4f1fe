package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one chip per group; an empty list leaves an empty row. Every group equal to current by ==
 * is marked selected.
 */
@Composable
private fun PermChips(groups: List<PermGroup>, current: PermGroup, dark: Boolean) {
    FlowRow(
        Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        groups.forEach { g ->
            val base = permColor(g); val sel = g == current
            // Selected chips get twice the fill opacity, plus a border and bold text.
            val bg = base.copy(alpha = if (sel) 0.32f else 0.16f)
            // On a light background the group colour is darkened for contrast
            val textCol = if (dark) base else base.copy(red = base.red * 0.55f, green = base.green * 0.55f, blue = base.blue * 0.55f)
            // Padding is applied after background and border, so the fill and outline enclose the
            // padded text.
            Text(
                g.title,
                Modifier.background(bg, RoundedCornerShape(8.dp))
                    .then(if (sel) Modifier.border(1.dp, base, RoundedCornerShape(8.dp)) else Modifier)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = textCol,
                fontSize = 12.sp,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
