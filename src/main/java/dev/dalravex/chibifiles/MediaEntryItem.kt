/*
 * Renders the entry at index as a clickable row whose highlight and click handling come from the
 * view model's selection state and mediaClick.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the media list: thumbnail, name, size and date; tinted while selected.
@Composable
internal fun LazyItemScope.MediaEntryItem(
    items: List<MediaEntry>,
    vm: AppVm,
    pal: Pal,
    index: Int
) {
    run {
        // An index outside items throws.
        val e = items[index]
        // Selection is looked up by uri, so entries sharing a uri highlight together.
        val sel = vm.actions.mediaSelected.containsKey(e.uri)
        // Selected rows get the accent colour at 20% alpha; other rows stay transparent.
        val mod =
            Modifier.fillMaxWidth().background(if (sel) pal.accent.copy(alpha = 0.2f) else Color.Transparent)
        val t: Target = Target.of(e)
        // remember keeps one OpenMediaAction for each (e, vm) pair, so recomposing with the same
        // entry reuses the callback.
        val onClick = remember(e, vm) { OpenMediaAction(e, vm) }
        // The test tag embeds the entry id so each row can be found individually.
        Row(
            mod.mediaClick(vm, t, onClick).testTag("media_${e.id}").padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FileThumb(
                e.uri,
                e.name,
                e.mime,
                Icons.Default.Description,
                44.dp
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the width left after the 44dp thumbnail and 12dp spacer,
            // so long names ellipsize.
            Column(Modifier.weight(1f)) {
                Text(e.name, color = pal.text, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(
                    formatSize(e.size) + " · " + formatDate(e.modified),
                    color = pal.sub,
                    fontSize = 12.sp
                )
            }
        }
    }
}
