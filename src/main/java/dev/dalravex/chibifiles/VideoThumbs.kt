package dev.dalravex.chibifiles

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun VideoThumbnail(uri: String, modifier: Modifier = Modifier,
                   contentDescription: String? = null) {
    val ctx = LocalContext.current
    val pal = LocalPal.current
    // Keyed on uri, so a new uri gets fresh state instead of the previous thumbnail.
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(uri) { mutableStateOf(false) }

    LaunchedEffect(uri) {
        // Reset before loading, so the movie icon shows until this uri's load finishes.
        bitmap.value = null
        failed.value = false
        val result = runCatching { VideoThumbCache.load(ctx, uri) }
        result.exceptionOrNull()?.let { err ->
            CrashLog.log(ctx, "videoThumbCompose", err)
            // A thrown load counts as failure: the memory cache is emptied and a collection
            // requested.
            VideoThumbCache.clearMem()
            System.gc()
        }
        val loaded = result.getOrNull()
        bitmap.value = loaded
        failed.value = loaded == null
    }

    Box(modifier = modifier.background(pal.sep), contentAlignment = Alignment.Center) {
        val current = bitmap.value
        // A recycled bitmap cannot be drawn, so it falls back to the icon like a missing one.
        if (current != null && !current.isRecycled) {
            Image(bitmap = current.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Default.Movie, contentDescription = contentDescription,
                modifier = Modifier.size(36.dp), tint = pal.sub)
        }
    }
}
