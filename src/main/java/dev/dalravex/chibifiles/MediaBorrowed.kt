package dev.dalravex.chibifiles

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

// Borrowed by MEDIA from the FILES area (ActionHub.kt, Target.kt, ActionUi.kt, FileThumb.kt), which are
// still left out of the build: the smallest working versions of the members the media screens call.
// The coordinator drops these at merge in favour of the real ones.

import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** FILES (ActionHub.kt): the media selection, media deletion and the system's requests. */
class ActionHub(private val vm: AppVm, private val ctx: Context) {
    var pendingSender by mutableStateOf<IntentSender?>(null)
    private var afterSender: ((Boolean) -> Unit)? = null
    var mediaSelected by mutableStateOf<Map<String, Target>>(emptyMap())
    fun toggleMedia(t: Target) {
        mediaSelected = if (t.uri in mediaSelected) mediaSelected - t.uri else mediaSelected + (t.uri to t)
    }
    fun clearMedia() { mediaSelected = emptyMap() }

    fun deleteMedia(items: List<Target>, permanent: Boolean, done: (DelResult) -> Unit) {
        vm.viewModelScope.launch {
            val direct = if (StorageAccess.hasFullAccess(ctx)) items.filter { t -> t.filePath?.let { File(it).isFile } == true } else emptyList()
            withContext(Dispatchers.IO) {
                direct.forEach { t ->
                    val f = File(t.filePath!!)
                    if (permanent) f.delete()
                    else f.renameTo(File(File(ctx.filesDir, ".chibifiles_trash").apply { mkdirs() }, "${System.currentTimeMillis()}_${f.name}"))
                    ctx.contentResolver.delete(Uri.parse(t.uri), null, null)
                }
            }
            val uris = (items - direct.toSet()).mapNotNull { MediaDelete.requestUri(it.uri, it.mime.ifBlank { Sharer.mimeFor(it.name) }, it.filePath) }
            if (uris.isEmpty()) { done(DelResult.Ok(direct.size)); vm.refresh(); return@launch }
            afterSender = { ok -> done(if (ok) DelResult.Ok(direct.size + uris.size) else DelResult.Declined) }
            pendingSender = (if (permanent) MediaStore.createDeleteRequest(ctx.contentResolver, uris)
                else MediaStore.createTrashRequest(ctx.contentResolver, uris, true)).intentSender
        }
    }

    fun mediaTrash(items: List<MediaTrashItem>, restore: Boolean) {
        val uris = items.map { it.uri }
        afterSender = { vm.loadMediaTrash() }
        pendingSender = (if (restore) MediaTrash.restoreRequest(ctx, uris) else MediaTrash.deleteRequest(ctx, uris)).intentSender
    }

    fun onSenderResult(ok: Boolean) {
        pendingSender = null
        clearMedia()
        val c = afterSender
        afterSender = null
        c?.invoke(ok)
        vm.refresh()
    }
}

/** FILES (Target.kt): an action target. */
data class Target(val uri: String, val name: String, val mime: String = "", val size: Long = -1, val filePath: String? = null) {
    companion object {
        fun of(m: MediaEntry) = Target(m.uri, m.name, m.mime, m.size, m.path?.takeIf { it.isNotBlank() })
        fun of(p: PhotoEntry) = Target(p.uri, p.name, "image/*", p.size)
    }
}

/** FILES (ActionUi.kt): a tap opens, or toggles while a selection is active; a long press toggles. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.mediaClick(vm: AppVm, t: Target, onOpen: () -> Unit): Modifier = combinedClickable(
    onClick = { if (vm.actions.mediaSelected.isNotEmpty()) vm.actions.toggleMedia(t) else onOpen() },
    onLongClick = { vm.actions.toggleMedia(t) },
)

/** FILES (ActionUi.kt): one square photo cell. */
@Composable
fun PhotoCell(vm: AppVm, p: PhotoEntry, onOpen: () -> Unit, tag: String) {
    val pal = LocalPal.current
    val sel = p.uri in vm.actions.mediaSelected
    Box(Modifier.fillMaxWidth().aspectRatio(1f).padding(2.dp).background(if (sel) pal.accent else pal.card)
        .mediaClick(vm, Target.of(p), onOpen).testTag(tag)) {
        AsyncImage(p.uri, p.name, Modifier.fillMaxSize().padding(if (sel) 6.dp else 0.dp), contentScale = ContentScale.Crop)
    }
}

/** FILES (ActionUi.kt): the bar of an active media selection. */
@Composable
fun MediaSelectionBar(vm: AppVm, all: List<Target>) {
    val a = vm.actions
    val pal = LocalPal.current
    if (a.mediaSelected.isEmpty()) return
    Row(Modifier.fillMaxWidth().background(pal.card).testTag("mediaSelBar")) {
        Text("${a.mediaSelected.size} / ${all.size}", color = pal.text, modifier = Modifier.weight(1f).padding(12.dp))
        TextButton(onClick = { a.clearMedia() }) { Text(T.s(R.string.s_015)) }
    }
}

/** FILES (FileThumb.kt): the file's icon. */
@Composable
fun FileThumb(uri: String, name: String, mime: String, icon: ImageVector, size: Dp) {
    Icon(icon, name, Modifier.size(size), tint = LocalPal.current.sub)
}

// Borrowed from the MEDIA area (owner of ZoomableImage): the image shown without zoom until the
// MEDIA area's ZoomableImage replaces this.
@Composable
fun ZoomableImage(file: File, name: String, onToggleFullscreen: () -> Unit, modifier: Modifier = Modifier) {
    val bmp = remember(file) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() } ?: return
    Image(bmp, name, modifier)
}
