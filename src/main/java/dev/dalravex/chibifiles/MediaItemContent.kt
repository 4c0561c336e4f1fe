/*
 * Draws one media entry, chosen by index from items, either as a grid card or as a list row. The
 * card shows a 16:9 thumbnail with a duration badge and the name. The row shows a play icon, the
 * name, and the duration with the size. In both, the entry is tinted when its uri is a key in
 * vm.actions.mediaSelected. Both also attach mediaClick with a Target built from the entry and an
 * OpenMediaAction that is remembered per vm and entry.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon

@Composable
internal fun LazyGridItemScope.MediaItemContent(
    items: List<MediaEntry>,
    vm: AppVm,
    pal: Pal,
    i: Int,
) {
    run {
        // The caller must pass an index inside items, or the lookup throws.
        val v = items[i]
        Column(
            modifier = Modifier.clip(RoundedCornerShape(10.dp))
                .background(if (v.uri in vm.actions.mediaSelected) pal.accent.copy(alpha = 0.30f) else pal.card)
                .mediaClick(vm, Target.of(v), remember(vm, v) { OpenMediaAction(v, vm) })
                .testTag("video_${v.id}"),
        ) {
            // The height comes from the width: a 160dp-wide card gets a 90dp-tall thumbnail.
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                VideoThumbnail(v.uri, Modifier.fillMaxSize(), v.name)
                // The badge is declared after the thumbnail, so it draws on top of it. The outer
                // 6dp padding insets it from the corner, and the inner padding spaces the text
                // inside the dark pill.
                Text(formatDuration(v.durationMs), color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp))
            }
            Text(v.name, color = pal.text, fontSize = 12.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp))
        }
    }
}

@Composable
internal fun LazyItemScope.AudioItemContent(
    items: List<MediaEntry>,
    vm: AppVm,
    pal: Pal,
    index: Int,
) {
    run {
        val entry = items[index]
        // This is the same membership test as the grid card, which uses the in operator.
        val selected = vm.actions.mediaSelected.containsKey(entry.uri)
        val target = Target.of(entry)
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (selected) pal.accent.copy(alpha = 0.2f) else Color.Transparent)
                .mediaClick(vm, target, remember(vm, entry) { OpenMediaAction(entry, vm) })
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag("audio_${entry.id}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.PlayArrow, null, tint = pal.accent, modifier = Modifier.size(36.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the width left after the 36dp icon and the 12dp spacer, so
            // long names are cut off with an ellipsis instead of growing the row.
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
