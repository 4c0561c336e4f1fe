/*
 * Draws one app row: a 44 dp icon on the left, a weighted text column with the label, package name
 * and permission chips, and a chevron on the right. The class only holds the entry, palette, dark
 * flag and selected group. Content is declared on ColumnScope, so it must be called from inside a
 * Column.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AppPermRowContent(
    private val entry: AppPermEntry,
    private val pal: Pal,
    private val dark: Boolean,
    private val group: PermGroup
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(12.dp)
        ) {
            AppIcon(entry.packageName, 44.dp)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f).padding(start = 12.dp)
            ) {
                Text(
                    entry.label, color = pal.text, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    entry.packageName + (if (entry.isSystem) T.s(R.string.s_436) else ""),
                    color = pal.sub, fontSize = 12.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                PermChips(
                    entry.groups.sortedBy { it.ordinal },
                    group,
                    dark
                )
            }
            Icon(
                Icons.Filled.ChevronRight, null,
                modifier = Modifier.padding(top = 10.dp),
                tint = pal.sub
            )
        }
    }
}
