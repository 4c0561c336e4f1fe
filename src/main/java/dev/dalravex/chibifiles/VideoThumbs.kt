/*
 * Shows a cropped frame of a video, with a movie icon while it loads or when no frame is found. A
 * LaunchedEffect keyed on the uri asks VideoThumbCache.load for the frame. The cache either
 * returns a frame it already holds or reads one on the IO dispatcher. Any load error is logged,
 * empties the cache and requests a garbage collection.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.util.Size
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun VideoThumbnail(uri: String, modifier: Modifier = Modifier,
                   contentDescription: String? = null) {
    val ctx = LocalContext.current
    val pal = LocalPal.current
    // Keyed on uri, so each new uri starts with no bitmap and no failure.
    val bitmap = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(uri) { mutableStateOf(false) }

    LaunchedEffect(uri) {
        bitmap.value = null
        failed.value = false
        val result = runCatching { VideoThumbCache.load(ctx, uri) }
        result.exceptionOrNull()?.let { err ->
            CrashLog.log(ctx, "videoThumbCompose", err)
            // After a failure, every cached frame is dropped and the placeholder icon is shown.
            VideoThumbCache.clearMem()
            System.gc()
        }
        val loaded = result.getOrNull()
        bitmap.value = loaded
        failed.value = loaded == null
    }

    Box(modifier = modifier.background(pal.sep), contentAlignment = Alignment.Center) {
        val current = bitmap.value
        // A recycled bitmap cannot be drawn, so it falls back to the icon as if there were no
        // frame.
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

/** Video frames for the grid, kept in memory by uri. */
object VideoThumbCache {
    /**
     * The cache holds at most 64 entries, since the default size of each entry is one. The least
     * recently used entry is evicted first.
     */
    private val mem = LruCache<String, Bitmap>(64)

    /** The cached frame, else one read off the main thread; null when the video has none. */
    suspend fun load(ctx: Context, uri: String): Bitmap? = mem.get(uri) ?: withContext(Dispatchers.IO) {
        val u = Uri.parse(uri)
        // loadThumbnail exists only from API 29. Its errors become null, so the retriever is tried
        // next.
        val b = if (Build.VERSION.SDK_INT >= 29) runCatching { ctx.contentResolver.loadThumbnail(u, Size(320, 180), null) }.getOrNull()
            else null
        (b ?: MediaMetadataRetriever().run {
            // 1_000_000 microseconds is the frame at one second. release() runs on every path. A
            // null result is never cached, so a video with no frame is read again on each load.
            try { setDataSource(ctx, u); getFrameAtTime(1_000_000) } catch (e: Exception) { null } finally { release() }
        })?.also { mem.put(uri, it) }
    }

    fun clearMem() = mem.evictAll()
}
