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

private class MediaItemContent(
    private val items: List<MediaEntry>,
    private val vm: AppVm,
    private val pal: Pal,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val v = items[i]
        // Clip comes before background so the selected tint follows the rounded corners. The click
        // action is remembered per vm and entry, so recomposition reuses it.
        Column(
            modifier = mediaClick(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(if (v.uri in vm.actions.mediaSelected) pal.accent.copy(alpha = 0.30f) else pal.card),
                vm,
                Target.of(v),
                remember(vm, v) { MediaClickAction(vm, v) },
            ).testTag("video_${v.id}"),
        ) {
            // A 16:9 box, so 160dp wide gives 90dp tall. Later children draw on top, so the
            // duration badge overlays the thumbnail.
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                VideoThumbnail(v.uri, Modifier.fillMaxSize(), v.name)
                // The first padding leaves a 6dp gap from the corner. The padding after the
                // background sits inside the dark badge.
                Text(formatDuration(v.durationMs), color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 2.dp))
            }
            // Long names stop at two lines and end in an ellipsis.
            Text(v.name, color = pal.text, fontSize = 12.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(8.dp))
        }
    }
}
