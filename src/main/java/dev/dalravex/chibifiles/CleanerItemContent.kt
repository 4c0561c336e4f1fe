/*
 * Draws one row of the cleaner list for the item at an index: a checkbox, a thumbnail, the name,
 * an optional group label, and a line with size and folder. Selection is kept as a collection of
 * paths in features.cleanSelected. Both the checkbox and a tap anywhere on the row go through
 * cleanerItemCheck, which assigns a new collection to that property instead of changing it in
 * place. cleanerItemClick works out the opposite of the current membership first, so each tap
 * toggles the row.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.File

class CleanerItemContent(
    private val items: List<CleanItem>,
    private val features: Features,
    private val pal: Pal
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        // idx must be a valid index into items, or this throws.
        val it = items[idx]

        // clickable comes before padding, so the padding area also responds to taps.
        val base = Modifier
            .fillMaxWidth()
            .clickable(onClick = cleanerItemClick(features, it))
            .padding(horizontal = 12.dp, vertical = 8.dp)
        Row(
            modifier = base,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selection is looked up by path, so two items with the same path are checked and
            // unchecked together.
            val checked = features.cleanSelected.contains(it.path)
            Checkbox(
                checked = checked,
                onCheckedChange = cleanerItemCheck(features, it)
            )

            FileThumb(
                path = it.path,
                name = it.name,
                mime = "",
                icon = Icons.Default.Description,
                sizeDp = 40.dp
            )

            Spacer(Modifier.width(10.dp))

            // weight(1f) gives the text the width left after the checkbox, thumbnail and spacer,
            // so long names are cut off with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    it.name,
                    color = pal.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // The group label is skipped when it is blank and in DUPES mode.
                if (it.group.isNotBlank() && features.cleanMode != CleanMode.DUPES) {
                    Text(it.group, color = pal.accent, fontSize = 11.sp,)
                }

                // For example, /storage/emulated/0/Download/a.txt with that storage root gives the
                // folder /Download; parents outside the root keep their full path, and a path with
                // no parent shows nothing.
                val sizeTxt = formatSize(it.size)
                // Folder relative to primary storage; the storage root itself shows as "/"
                val folder = File(it.path).parent
                    ?.removePrefix(FileOps.primaryStorage().absolutePath)
                    ?.ifBlank { "/" }
                    .orEmpty()

                Text(
                    text = "$sizeTxt \u00b7 $folder",
                    color = pal.sub,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A row tap flips the row's selection. */
fun cleanerItemClick(f: Features, item: CleanItem): () -> Unit = { cleanerItemCheck(f, item)(item.path !in f.cleanSelected) }

/**
 * A true value adds the path and a false value removes it.
 */
fun cleanerItemCheck(f: Features, item: CleanItem): (Boolean) -> Unit = { on ->
    f.cleanSelected = if (on) f.cleanSelected + item.path else f.cleanSelected - item.path
}
