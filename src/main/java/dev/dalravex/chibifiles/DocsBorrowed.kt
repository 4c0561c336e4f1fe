package dev.dalravex.chibifiles

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.core.content.FileProvider
import java.io.File

// Borrowed by DOCS until the owners' versions land; the coordinator reconciles at merge.

/** MEDIA's: a picture (a File or a Bitmap) that zooms and pans with two fingers; a tap toggles fullscreen. */
@Composable
fun ZoomableImage(model: Any, description: String, onToggleFullscreen: () -> Unit, modifier: Modifier = Modifier) {
    val bmp = remember(model) { if (model is File) BitmapFactory.decodeFile(model.absolutePath) else model as? Bitmap } ?: return
    var scale by remember(model) { mutableFloatStateOf(1f) }
    var offset by remember(model) { mutableStateOf(Offset.Zero) }
    Image(bmp.asImageBitmap(), description, modifier
        .pointerInput(model) { detectTapGestures(onTap = { onToggleFullscreen() }) }
        .pointerInput(model) { detectTransformGestures { _, pan, zoom, _ -> scale = (scale * zoom).coerceIn(1f, 5f); offset += pan } }
        .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y))
}

/** FILES's: opens the file in another app. */
fun AppVm.openExternal(path: String) {
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", File(path))
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, Sharer.mimeFor(path)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    runCatching { ctx.startActivity(Intent.createChooser(view, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** VAULT's NewScreens.kt holds this privately (still excluded): drop this copy when NewScreens.kt builds. */
internal fun copyText(ctx: Context, label: String, s: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, s))
}
