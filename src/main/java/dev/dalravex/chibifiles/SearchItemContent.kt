/*
 * Draws one search result as a normal file row, then a one-line caption with the folder that holds
 * it (shown relative to primary storage), then a divider. The row's open action opens the file
 * through the view model.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// The search-results list item: a normal file row plus a second line showing the result's containing directory.
internal class SearchItemContent(
    private val items: List<FileItem>,
    private val vm: AppVm,
    private val pal: Pal,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        FileRow(it, false, { vm.openFileAction(it) }, SearchOpenWithAction(vm, it), {})
        // The caption is the parent path with the primary-storage root taken off the front. For
        // example, with root R, the file R/Docs/a.txt shows "/Docs". A file directly in R, or a
        // path with no parent, ends up blank and shows "/".
        val parent = (File(it.path).parent ?: "")
            .removePrefix(FileOps.primaryStorage().absolutePath)
            .ifBlank { "/" }
        Text(
            parent, modifier = Modifier.padding(start = 56.dp, end = 12.dp, bottom = 6.dp).testTag("searchParent"),
            color = pal.sub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        HorizontalDivider(color = pal.sep)
    }
}
