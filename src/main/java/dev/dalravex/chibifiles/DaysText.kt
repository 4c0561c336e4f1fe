/*
 * Renders the pluralized day count for d as a single centered line across the full width, so the
 * text never wraps onto a second line.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun DaysText(d: Int) {
    Text(
        T.p(R.plurals.pl_days, d),
        modifier  = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        softWrap  = false,
        maxLines  = 1
    )
}
