/*
 * Draws one breadcrumb inside a lazy row: a single-line label that jumps to its folder when
 * tapped, then a separator. The crumb's index alone decides its label text and whether it counts
 * as the current location.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.BreadcrumbCrumb(
    i: Int,
    path: String,
    label: String,
    crumbs: List<Pair<String, String>>,
    vm: AppVm,
    pal: Pal,
) {
    // The first crumb always shows the root label; blank names show a dash.
    val display = when {
        i == 0 -> T.s(R.string.s_490)
        label.isBlank() -> "—"
        else -> label
    }
    // The last crumb is the current folder. With crumbs [root, A, B], index 2 is last, so it gets
    // the accent color, ignores taps and has no separator after it.
    val isLast = i == crumbs.lastIndex
    // The tap passes the stored label to jumpTo, not the display text, so the root and blank
    // crumbs hand over their own raw names. The test tag uses the index, for example crumb_0 for
    // root.
    Text(
        display,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !isLast) { vm.jumpTo(path, label) }
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag("crumb_$i"),
        color = if (isLast) pal.accent else pal.text,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // The separator goes only between crumbs, so none trails the final one.
    if (!isLast) {
        Text("›", modifier = Modifier.padding(horizontal = 2.dp), color = pal.sub, fontSize = 14.sp)
    }
}
