/*
 * Shows how many offered files lie beyond the first twenty. For example, 25 files passes 5 into
 * the string.
 */
package dev.dalravex.chibifiles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun DecisionMoreText(offer: NearbyProto.Offer, p: Pal) {
    Text(
        T.s(R.string.s_344, offer.files.size - 20),
        color = p.sub,
        fontSize = 12.sp
    )
}
