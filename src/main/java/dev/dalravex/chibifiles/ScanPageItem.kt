/*
 * Draws one row of a lazy list of scanned pages and lets the user reorder them. The row takes its
 * file from items at index i and shows a thumbnail, cached per file, with a one-based page label
 * and left and right buttons. The right button edits the pages state list in place, so the list
 * recomposes in the new order. The left button gets its action from movePageUp.
 */
package dev.dalravex.chibifiles

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * One page row of the scan list: a thumbnail, the page label and two
 * buttons that move the page within [pages].
 */
@Composable
internal fun LazyItemScope.ScanPageItem(
    i: Int,
    items: List<File>,
    pal: Pal,
    pages: SnapshotStateList<File>
) {
    val file = items[i]

    // Decoded once per file at a quarter of its size.
    val bmp = remember(file) {
        // runCatching turns a decode exception into null, and decodeFile itself returns null for a
        // file it cannot decode.
        runCatching {
            BitmapFactory.decodeFile(
                file.absolutePath, BitmapFactory.Options().apply { inSampleSize = 4 })
        }.getOrNull()
    }

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(pal.card)
            .padding(8.dp)
            .testTag("scanPage"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no bitmap the thumbnail is left out, but the label and buttons still show.
        bmp?.let {
            Image(
                it.asImageBitmap(), null,
                Modifier
                    .size(64.dp, 88.dp)
                    .border(1.dp, pal.sep),
                contentScale = ContentScale.Fit
            )
        }
        // The label is one-based, so index 0 reads as page 1.
        Text(
            T.s(R.string.s_403, i + 1),
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
            color = pal.text,
            fontSize = 16.sp
        )
        // Swaps with the previous page, so index 2 moves to 1.
        val moveLeft: () -> Unit = remember(i) { movePageUp(i, pages) }
        // Disabled on the first row, since it has no previous page.
        IconButton(moveLeft, enabled = i > 0, content = { ScanPageLeftIcon(pal) })
        // Keyed on i, so the lambda is rebuilt when this row's index changes.
        val moveRight: () -> Unit = remember(i) {
            {
                // On the last page this does nothing, though the button stays enabled. With three
                // pages and i = 1, removeAt(1) and then add(2) move that page to the end.
                if (i < pages.lastIndex) {
                    val page = pages.removeAt(i)
                    pages.add(i + 1, page)
                }
            }
        }
        IconButton(moveRight, content = { ScanPageRightIcon(pal) })
    }
}

@Composable
private fun ScanPageLeftIcon(pal: Pal) {
    Text("\u2190", color = pal.sub)
}

@Composable
private fun ScanPageRightIcon(pal: Pal) {
    Text("\u2192", color = pal.sub)
}
