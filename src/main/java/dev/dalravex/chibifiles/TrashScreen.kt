/*
 * Shows the trash as one lazy list: a hint row, then the app's own trashed entries with restore
 * and permanent-delete buttons, then the media trash rows. Both lists are read from the view model
 * and reloaded once when the screen opens. The clear button asks for confirmation in a dialog
 * before vm.clearTrash runs.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's trash, then the system's media trash: restore, delete for good, empty all. */
@Composable
fun TrashScreen(vm: AppVm) {
    val pal = LocalPal.current
    // Runs once each time the screen is entered; the app trash is requested before the media
    // trash.
    LaunchedEffect(Unit) { vm.loadTrashList(); vm.loadMediaTrash() }
    val items = vm.trashItems
    val media = vm.mediaTrash
    var ask by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().testTag("trash")) {
        TopBar(T.s(R.string.home_trash), { vm.back() }) {
            // Enabled only by the app's own entries, so an empty app trash disables it even while
            // media trash rows are listed.
            TextButton(onClick = { ask = true }, enabled = items.isNotEmpty(), modifier = Modifier.testTag("trashClear")) {
                Text(T.s(R.string.settings_clear_trash), color = pal.danger)
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            item { TrashHintItem(pal) }
            // App entries are keyed by their id, so restoring or purging one leaves the other
            // rows' identities intact.
            items(items.size, TrashItemsKey({ it.id }, items), TrashItemsContentType(TrashItemsKeyDefault(), items)) { i ->
                val e = items[i]
                Row(Modifier.fillMaxWidth().padding(12.dp).testTag("trashItem"), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (e.isDir) Icons.Default.Folder else Icons.Default.InsertDriveFile, null, tint = pal.sub)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(e.name, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Size and deletion time share one line, separated by a middle dot.
                        Text(formatSize(e.size) + " · " + formatDateTime(e.deletedAt), color = pal.sub, fontSize = 12.sp)
                    }
                    // remember(e) keeps one action object per entry across recompositions and
                    // makes a new one when the entry changes.
                    TextButton(onClick = remember(e) { RestoreTrashAction(vm, e) }, modifier = Modifier.testTag("restore_" + e.name)) {
                        Text(T.s(R.string.trash_restore))
                    }
                    // The tag includes the entry name, so two entries with the same name share a
                    // tag.
                    TextButton(onClick = remember(e) { PurgeTrashAction(vm, e) }, modifier = Modifier.testTag("purge_" + e.name)) {
                        PurgeLabel(pal)
                    }
                }
                HorizontalDivider(color = pal.sep)
            }
            // Media rows have no key, so they are identified by position.
            items(media.size) { i -> TrashItemContent(media, i, pal, vm) }
        }
    }
    if (ask) AlertDialog(onDismissRequest = { ask = false }, title = { Text(T.s(R.string.settings_clear_trash)) },
        confirmButton = {
            TextButton(onClick = { ask = false; vm.clearTrash() }, modifier = Modifier.testTag("trashClearOk")) { TrashDangerLabel(pal) }
        },
        dismissButton = { TextButton(onClick = { ask = false }) { Text(T.s(R.string.btn_cancel)) } })
}
