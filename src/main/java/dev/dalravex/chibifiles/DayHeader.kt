package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Grid cell showing one day label; the scope argument is not used.
 */
@Suppress("FunctionName")
private class DayHeader(
    private val pal: Pal,
    private val day: String
) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyGridItemScope
    ) {
        // Padding is 6dp horizontal and 8dp vertical.
        Text(this.day, Modifier.padding(6.dp, 8.dp), color = this.pal.text, fontSize = 14.sp)
    }
}
