package dev.dalravex.chibifiles

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Borrowed: the smallest working versions of other areas' parts that PLACES needs before they land.
// The coordinator drops each one when its owner's real part is merged.

// owner FILES: one step of an undo entry (a = original path, b = new path or trash id)
data class UndoItem(val a: String, val b: String)

// owner FILES: a file row
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileRow(item: FileItem, isSelected: Boolean, onClick: () -> Unit, onLongPress: () -> Unit, onRename: () -> Unit) {
    val pal = LocalPal.current
    Row(Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongPress).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(if (item.isDir) Icons.Default.Folder else Icons.Default.InsertDriveFile, null, tint = pal.accent)
        Spacer(Modifier.width(12.dp))
        Text(item.name, color = pal.text, maxLines = 1)
    }
}

// owner FILES: opening files
fun AppVm.openFileAction(f: FileItem) = openFile(f.path)
fun AppVm.openFile(path: String) = when {
    File(path).isDirectory -> openPath(path)
    TextFiles.isText(path) -> go(Screen.TextEdit(path))
    else -> openExternal(path)
}
private fun AppVm.viewIntent(path: String) = Intent(Intent.ACTION_VIEW)
    .setDataAndType(FileProvider.getUriForFile(ctx, ctx.packageName + ".files", File(path)), Sharer.mimeFor(path))
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
fun AppVm.openExternal(path: String) { runCatching { ctx.startActivity(viewIntent(path)) } }
fun AppVm.openWith(f: FileItem) {
    runCatching { ctx.startActivity(Intent.createChooser(viewIntent(f.path), f.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

// owner MEDIA: the system's media trash
fun AppVm.loadMediaTrash() { scope.launch { mediaTrash = withContext(Dispatchers.IO) { loadMediaTrash(this@loadMediaTrash) } } }
fun AppVm.restore(item: MediaTrashItem) { actions.pendingSender = MediaTrash.restoreRequest(ctx, listOf(item.uri)).intentSender }
fun AppVm.purge(item: MediaTrashItem) { actions.pendingSender = MediaTrash.deleteRequest(ctx, listOf(item.uri)).intentSender }

// owner VAULT (NewScreens.kt, private there): copy text to the clipboard
internal fun copyText(ctx: Context, label: String, s: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, s))
}
