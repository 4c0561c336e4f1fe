/*
 * Lists the undo history from the view model, which is loaded once when the screen opens. Each row
 * runs that entry's undo through UndoEntryClick when tapped.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The undo history, newest first; a tap undoes an entry. */
@Composable
fun UndoScreen(vm: AppVm) {
    val pal = LocalPal.current
    LaunchedEffect(Unit) { vm.loadUndo() }
    val entries = vm.undoEntries
    Column(Modifier.fillMaxSize().testTag("undo")) {
        TopBar(T.s(R.string.home_undo), { vm.back() })
        LazyColumn(Modifier.fillMaxSize()) {
            item { UndoSubtitle(pal) }
            // Entries are keyed by id, but each row's test tag uses its position, so undo_0 is
            // always the first row shown.
            items(entries.size, UndoItemKey({ it.id }, entries), UndoItemContentType(UndoNoKey(), entries)) { i ->
                val e = entries[i]
                // remember(e) gives each entry one click handler, which is replaced only when the
                // entry changes.
                Column(Modifier.fillMaxWidth().clickable(onClick = remember(e) { UndoEntryClick(vm, e) })
                    .padding(horizontal = 16.dp, vertical = 10.dp).testTag("undo_$i")) {
                    Text(e.title, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Shows when the entry was recorded, under its title.
                    Text(formatDateTime(e.time), color = pal.sub, fontSize = 12.sp)
                }
                HorizontalDivider(color = pal.sep)
            }
        }
    }
}
