/*
 * Renders one offer entry as a single ellipsized bullet line showing its name and formatted size.
 */
package dev.dalravex.chibifiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun DecisionEntryLine(items: List<NearbyProto.Entry>, p: Pal, i: Int) {
    // An index outside items throws here rather than rendering nothing.
    val e = items[i]
    Text(
        "\u2022 " + e.name + " \u00b7 " + formatSize(e.size),
        color = p.sub,
        fontSize = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
