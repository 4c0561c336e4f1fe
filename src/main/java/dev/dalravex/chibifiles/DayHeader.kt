/*
 * Grid item that shows a day label as 14sp text in the palette's text colour, padded 6dp
 * horizontally and 8dp vertically.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyGridItemScope.DayHeader(
    pal: Pal,
    day: String
) {
    run {
        Text(day, Modifier.padding(6.dp, 8.dp), color = pal.text, fontSize = 14.sp)
    }
}
