/*
 * Shows one folder and owns its dialogs. vm.listing is drawn as a list or grid per vm.viewMode. A
 * non-empty vm.selected switches the back key, the rows' trailing icon and an extra bar to act on
 * the selection. Copy and cut put the paths in vm.clipboard, and paste writes them into the shown
 * folder. The new and rename dialogs share one newName state, and a success calls vm.refresh().
 */
package dev.dalravex.chibifiles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The folder browser: breadcrumbs, the listing as a list or grid, selection with copy/cut/paste and
 *  the actions, new folder/file and rename dialogs, and the folder's totals. */
@Composable
fun BrowserScreen(vm: AppVm, s: Screen.Browser) {
    val pal = LocalPal.current
    // A listing that is not loaded yet shows as an empty folder.
    val items = vm.listing.orEmpty()
    val selecting = vm.selected.isNotEmpty()
    val renameTarget = remember { mutableStateOf<FileItem?>(null) }
    val newName = remember { mutableStateOf("") }
    // true: a new folder, false: a new file, null: no dialog.
    var create by remember { mutableStateOf<Boolean?>(null) }
    var menu by remember { mutableStateOf(false) }
    // Back first clears a selection; only a later press leaves the folder.
    val back = { if (selecting) vm.clearSelection() else vm.browserBack() }
    BackHandler(onBack = back)
    // Recorded for FolderWidget on the IO dispatcher each time the path changes.
    LaunchedEffect(s.path) { withContext(Dispatchers.IO) { FolderWidget.remember(vm.ctx, s.path, s.title) } }
    LaunchedEffect(Unit) { vm.feat.loadPlaces() }
    val root = vm.browseRoot(s.path)
    // Walks up from the current folder and stops after the browse root, or at the top of the file
    // system. With root /storage/emulated/0 and path /storage/emulated/0/Music/Rock, the crumbs
    // are 0, Music, Rock, each with its full path.
    val crumbs = generateSequence(File(s.path)) { f -> f.parentFile?.takeIf { f.path != root } }
        .map { it.path to it.name }.toList().asReversed()
    // Starts at 0 bytes and 0 files and is recomputed on IO when the path or listing changes.
    // first is the size and second is the file count.
    val totals by produceState(0L to 0, s.path, items) { value = withContext(Dispatchers.IO) { fileTotals(File(s.path)) } }
    Column(Modifier.fillMaxSize()) {
        TopBar(s.title, back) {
            // Paste appears only while something is on the clipboard.
            if (vm.clipboard != null) IconButton({ vm.paste(s.path) }, Modifier.testTag("paste")) { PasteIcon(pal) }
            IconButton({ vm.applySortDir(if (vm.sortDir == SortDir.ASC) SortDir.DESC else SortDir.ASC) }, Modifier.testTag("sort")) { SortIcon(pal) }
            IconButton({ vm.feat.toggleFavorite(s.path, s.title) }, Modifier.testTag("favStar")) {
                // The star shows filled only when a favorite has exactly this path.
                FavoriteIcon(vm.feat.favorites.any { it.path == s.path }, pal)
            }
            // Clears the shared name before the new-folder dialog opens, so text from an earlier
            // dialog is not reused.
            IconButton({ newName.value = ""; create = true }, Modifier.testTag("newFolder")) { NewFolderIcon(pal) }
            Box {
                IconButton({ menu = true }, Modifier.testTag("browserMore")) { Icon(Icons.Default.MoreVert, null, tint = pal.text) }
                DropdownMenu(menu, { menu = false }) {
                    // The menu closes first, and create = false picks the new-file variant.
                    DropdownMenuItem({ Text(T.s(R.string.files_new_file)) }, { menu = false; newName.value = ""; create = false },
                        Modifier.testTag("newFile"))
                    DropdownMenuItem({ Text(T.s(R.string.files_open_tree)) }, { menu = false; vm.setPendingSafPicker(true) },
                        Modifier.testTag("openTree"))
                }
            }
        }
        LazyRow(Modifier.fillMaxWidth().testTag("crumbs"), verticalAlignment = Alignment.CenterVertically) {
            // Each crumb is keyed by its full path, which is unique along the chain.
            items(crumbs.size, BreadcrumbKey({ i, _ -> crumbs[i].first }, crumbs), BreadcrumbContentType(crumbs)) { i ->
                BreadcrumbCrumb(i, crumbs[i].first, crumbs[i].second, crumbs, vm, pal)
            }
        }
        if (selecting) Row(Modifier.fillMaxWidth().background(pal.card).horizontalScroll(rememberScrollState()).testTag("selBar"),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton({ vm.clearSelection() }) { CloseIcon(pal) }
            Text("${vm.selected.size}", color = pal.text)
            // Copy stores the selected paths with false and cut with true, and both then clear the
            // selection.
            IconButton({ vm.clipboard = Clipboard(vm.selected.toList(), false); vm.clearSelection() }, Modifier.testTag("copy")) { CopyIcon(pal) }
            IconButton({ vm.clipboard = Clipboard(vm.selected.toList(), true); vm.clearSelection() }, Modifier.testTag("cut")) { CutIcon(pal) }
            // Each selected path becomes a Target labelled with its file name, rebuilt on each
            // composition.
            val targets = vm.selected.map { Target(it, File(it).name) }
            ActionMenu.forSelection.forEach { label ->
                IconButton({ vm.actions.run(label, targets) }, Modifier.testTag("sel_$label")) {
                    // Delete has its own icon; each other action uses the icon that actionIcon
                    // gives its label.
                    if (label == ActionMenu.DELETE) DeleteIcon(pal) else Icon(actionIcon(label), label, tint = pal.text)
                }
            }
        }
        // weight(1f) gives the listing the space left above the totals line.
        if (vm.viewMode == ViewMode.LIST) LazyColumn(Modifier.weight(1f).testTag("fileList")) {
            items(items.size, ItemsKeyOf({ it.path }, items), ItemsContentType(ItemsNoKey, items),
                itemsRowContent(items, pal, vm, selecting, renameTarget, newName))
        } else LazyVerticalGrid(GridCells.Adaptive(96.dp), Modifier.weight(1f).testTag("fileList")) {
            // Adaptive fits as many cells of at least 96 dp as the width allows. Cells are keyed
            // by path, like the rows.
            items(items.size, ItemsGridKeyOf({ it.path }, items), null, ItemsGridContentType(ItemsGridNoKey, items)) {
                BrowserScreenGridItem(items, vm, selecting, renameTarget, newName, it)
            }
        }
        // Totals of (2048, 3) read as the plural text for 3 files, a dot, then formatSize(2048).
        Text(T.p(R.plurals.pl_files, totals.second) + " · " + formatSize(totals.first), color = pal.sub, fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).testTag("totals"))
    }
    // create picks the dialog variant. Success closes the dialog and reloads the listing; failure
    // keeps it open and shows the exception message.
    create?.let { folder ->
        NameDialog(T.s(if (folder) R.string.s_501 else R.string.files_new_file), T.s(R.string.files_create), newName, { create = null }) {
            (if (folder) newFolderResult(s.path, newName.value) else newFileResult(s.path, newName.value))
                .onSuccess { create = null; vm.refresh() }.onFailure { vm.setMessage(it.message) }
        }
    }
    // Rename reuses the shared name state, and the dialog stays up until renameFile succeeds.
    renameTarget.value?.let { f ->
        NameDialog(T.s(R.string.s_023), T.s(R.string.s_023), newName, { renameTarget.value = null }) {
            vm.renameFile(f.path, newName.value).onSuccess {
                renameTarget.value = null; vm.refresh()
            }.onFailure { vm.setMessage(it.message) }
        }
    }
}

/** A name prompt: new folder, new file or rename. A refused name keeps it open with the reason as the message. */
@Composable
private fun NameDialog(title: String, ok: String, name: MutableState<String>, onDismiss: () -> Unit, onOk: () -> Unit) {
    // The field writes straight into the caller's state, so onOk reads the typed name from
    // name.value. Tapping outside and the cancel button both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true, modifier = Modifier.testTag("nameField")) },
        confirmButton = { TextButton(onOk, Modifier.testTag("nameOk")) { Text(ok) } },
        dismissButton = { TextButton(onDismiss) { Text(T.s(R.string.s_013)) } },
    )
}

/**
 * The when has no else branch, so a new FileKind value fails to compile until it gets an icon
 * here.
 */
private fun kindIcon(item: FileItem) = when (kindOf(item)) {
    FileKind.FOLDER -> Icons.Default.Folder
    FileKind.IMAGE -> Icons.Default.Image
    FileKind.VIDEO -> Icons.Default.Movie
    FileKind.AUDIO -> Icons.Default.AudioFile
    FileKind.APK -> Icons.Default.Android
    FileKind.ARCHIVE -> Icons.Default.FolderZip
    FileKind.DOC -> Icons.Default.Description
    FileKind.OTHER -> Icons.Default.InsertDriveFile
}

/** A list row: thumbnail, name and size; a selected row is tinted, an unselected one offers rename. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileRow(item: FileItem, isSelected: Boolean, onClick: () -> Unit, onLongPress: () -> Unit, onRename: () -> Unit) {
    val pal = LocalPal.current
    // Selection shows as a 20 percent accent tint behind the whole row.
    Row(Modifier.fillMaxWidth().background(if (isSelected) pal.accent.copy(alpha = 0.2f) else Color.Transparent)
        .combinedClickable(onClick = onClick, onLongClick = onLongPress)
        .padding(horizontal = 12.dp, vertical = 6.dp).testTag("file_" + item.name),
        verticalAlignment = Alignment.CenterVertically) {
        FileThumb(item.path, item.name, "", kindIcon(item), 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Folders show a text label in place of a size.
            Text(if (item.isDir) T.s(R.string.s_409) else formatSize(item.size), color = pal.sub, fontSize = 12.sp)
        }
        // A selected row shows a check mark in place of its rename button.
        if (isSelected) Icon(Icons.Default.CheckCircle, null, tint = pal.accent)
        else IconButton(onRename, Modifier.testTag("rename_" + item.name)) { Icon(Icons.Default.Edit, T.s(R.string.s_023), tint = pal.sub) }
    }
}

/** A grid cell: thumbnail over the name; a selected cell is tinted. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileGridItem(item: FileItem, selected: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val pal = LocalPal.current
    // Same tint and click handling as FileRow, with a larger thumbnail and no rename button.
    Column(Modifier.fillMaxWidth().background(if (selected) pal.accent.copy(alpha = 0.2f) else Color.Transparent)
        .combinedClickable(onClick = onClick, onLongClick = onLongClick).padding(6.dp).testTag("file_" + item.name),
        horizontalAlignment = Alignment.CenterHorizontally) {
        FileThumb(item.path, item.name, "", kindIcon(item), 64.dp)
        Text(item.name, color = pal.text, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The item's menu: once opened it hands the item to the action sheet, with Select and Rename. */
@Composable
fun FileContextMenu(item: FileItem, expanded: Boolean, onDismiss: () -> Unit, vm: AppVm, onRename: () -> Unit) {
    // Draws nothing. After each composition with expanded true, it reports the menu closed through
    // onDismiss. It then hands the item to vm.actions with callbacks that open the file, toggle
    // its selection and start rename.
    if (expanded) SideEffect {
        onDismiss()
        vm.actions.open(SheetReq(Target.of(item), { vm.openFileAction(item) }, { vm.toggleSelect(item.path) }, onRename))
    }
}
