/*
 * Adds a small hint line to a lazy list, showing the s_517 string at 12 sp in the accent color.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 안내문 */
@Composable
internal fun LazyItemScope.TrashHintItem(pal: Pal) {
    // Padding is 12 dp on the start, end and top but only 4 dp at the bottom, so less space
    // follows the hint than precedes it.
    Text(
        T.s(R.string.s_517),
        color = pal.accent, fontSize = 12.sp,
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 4.dp)
    )
}
