package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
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

/**
 * Renders one media row of a lazy list by index. It reads items and the view model's selection at
 * recomposition, so it must stay composable.
 */
private class MediaItemContent(
    private val items: List<MediaEntry>,
    private val vm: AppVm,
    private val pal: Pal,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        // Selection is looked up by uri, not id, so two entries sharing a uri highlight together.
        val selected = vm.actions.mediaSelected.containsKey(entry.uri)
        val target = Target.of(entry)
        // The click action is remembered per vm and entry, so it is rebuilt when a different entry
        // lands at this index.
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (selected) pal.accent.copy(alpha = 0.2f) else Color.Transparent)
                .mediaClick(vm, target, remember(vm, entry) { MediaClickAction(vm, entry) })
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag("audio_${entry.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.PlayArrow, null, tint = pal.accent, modifier = Modifier.size(36.dp))
            Spacer(Modifier.width(12.dp))
            // Weight takes the width left after the icon and spacer, so a long name ellipsizes
            // instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(entry.name, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${formatDuration(entry.durationMs)} · ${formatSize(entry.size)}",
                    color = pal.sub,
                    fontSize = 12.sp
                )
            }
        }
    }
}
