/*
 * Draws one row of a media trash list: the item's name and size, an expiry note when one is set,
 * and restore and purge buttons that pass the item to the view model, then a divider.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.TrashItemContent(
    items: List<MediaTrashItem>,
    i: Int,
    pal: Pal,
    vm: AppVm
) {
    // i must be a valid index into items, or this lookup throws.
    val it = items[i]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .testTag("mediaTrashItem"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Image, null, tint = pal.sub)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width the icon and buttons leave, so long
        // names are cut with an ellipsis instead of crowding out the buttons.
        Column(Modifier.weight(1f)) {
            Text(it.name, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An expiresAt of zero or below appends nothing, while a positive timestamp is
            // formatted and added through string s_518.
            Text(
                formatSize(it.size) + if (it.expiresAt > 0) T.s(R.string.s_518, formatDateTime(it.expiresAt)) else "",
                color = pal.sub,
                fontSize = 12.sp
            )
        }
        TextButton(onClick = { vm.restore(it) }) { Text(T.s(R.string.trash_restore)) }
        TextButton(onClick = { vm.purge(it) }) { PurgeLabel(pal) }
    }
    HorizontalDivider(color = pal.sep)
}
