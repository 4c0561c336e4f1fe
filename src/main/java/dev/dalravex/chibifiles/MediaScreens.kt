/*
 * Shows photos, media lists and the two Media3 players. PhotosScreen loads vm.photos and shows it
 * by day, as albums, or as one album. It maps each uri to its position in that list, so any
 * grouping can open PhotoViewerScreen at the right index. The viewer pages through the same
 * vm.photos and removes a photo from it once a trash request succeeds. MediaScreen reloads its
 * list per screen and whenever vm.tileStats changes. Each player screen builds one ExoPlayer per
 * screen value and attaches listeners that feed Compose state. The player is released when the
 * screen leaves composition.
 */
package dev.dalravex.chibifiles

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** All photos by day, or by album; a tap opens the viewer, a long press selects. */
@Composable
fun PhotosScreen(vm: AppVm) {
    val pal = LocalPal.current
    // Starts in DATE. ALBUM is reached from the albums grid, because AlbumItem is handed both this
    // state and the album name.
    val mode = remember { mutableStateOf(PhotoMode.DATE) }
    // The bucket of the open album. It serves as the title and the filter in ALBUM mode, and the
    // title falls back to empty text while it is null.
    val album = remember { mutableStateOf<String?>(null) }
    // refresh() (a delete ends with it) reads the storage figures again: the photos are read again with them.
    LaunchedEffect(vm.tileStats) { vm.photos = withContext(Dispatchers.IO) { vm.loadPhotos() } }
    val photos = vm.photos
    // Maps each uri to its index in the full list. A photo tapped inside a day or album group can
    // then open the viewer at its place in vm.photos. With repeated uris, the last index wins.
    val indexOf = remember(photos) { photos.withIndex().associate { it.value.uri to it.index } }
    val inAlbum = mode.value == PhotoMode.ALBUM
    // Enabled only inside one album, where back returns to the albums grid. In the other modes the
    // handler is off and back leaves the screen.
    BackHandler(inAlbum) { mode.value = PhotoMode.ALBUMS }
    Column(Modifier.fillMaxSize()) {
        TopBar(if (inAlbum) album.value.orEmpty() else T.s(R.string.home_photos),
            { if (inAlbum) mode.value = PhotoMode.ALBUMS else vm.back() }) {
            TextButton({ mode.value = PhotoMode.DATE }, Modifier.testTag("photosByDate")) { Text(T.s(R.string.s_283)) }
            TextButton({ mode.value = PhotoMode.ALBUMS }, Modifier.testTag("photosAlbums")) { Text(T.s(R.string.photos_albums)) }
        }
        // The selection bar always covers the whole photo list, whatever mode or album is showing.
        MediaSelectionBar(vm, photos.map { Target.of(it) })
        val grid = Modifier.fillMaxSize().testTag("photosGrid")
        when (mode.value) {
            PhotoMode.DATE -> {
                // groupBy keeps the order in which days first appear. A list sorted newest first
                // therefore gives days newest first, and each day keeps its photos in list order.
                val days = remember(photos) { photos.groupBy { formatDate(it.dateTaken) }.toList() }
                LazyVerticalGrid(GridCells.Adaptive(96.dp), grid) {
                    days.forEach { (day, list) ->
                        item(key = "day_$day", span = { GridItemSpan(maxLineSpan) }) { DayHeader(pal, day) }
                        items(list.size, key = { list[it].uri }) { with(PhotoGridItem(list, vm, indexOf)) { invoke(it) } }
                    }
                }
            }
            PhotoMode.ALBUMS -> {
                // Each album is a bucket and its photos, in list order. The bucket value is the
                // item key, so each bucket appears as one entry.
                val albums = remember(photos) { photos.groupBy { it.bucket }.entries.toList() }
                LazyVerticalGrid(GridCells.Adaptive(140.dp), grid) {
                    items(albums.size, key = { albums[it].key }) { AlbumItem(albums, it, pal, album, mode) }
                }
            }
            PhotoMode.ALBUM -> {
                // Recomputed only when the photo list or the chosen album changes.
                val list = remember(photos, album.value) { photos.filter { it.bucket == album.value } }
                LazyVerticalGrid(GridCells.Adaptive(96.dp), grid) {
                    items(list.size, key = { list[it].uri }) { PhotosScreenPhotosItem(list, it, vm, indexOf) }
                }
            }
        }
    }
}

/** The photos full screen from [index]: swipe between them, zoom, share, delete; a tap hides the bar. */
@Composable
fun PhotoViewerScreen(vm: AppVm, index: Int) {
    val ctx = LocalContext.current
    val photos = vm.photos
    // Nothing is drawn when the list is empty, as it can be just after the last photo is deleted
    // and before back takes effect.
    if (photos.isEmpty()) return
    // The start index is clamped to the list. An index of 7 with 5 photos opens page 4. The page
    // count is read from the list on each call.
    val pager = rememberPagerState(index.coerceIn(0, photos.lastIndex)) { photos.size }
    // A tap on the image toggles this; when it is true, the top bar and its buttons are hidden.
    var full by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(pager, Modifier.fillMaxSize().testTag("photoPager"), key = { photos[it].uri }) { page ->
            ZoomableImage(photos[page].uri, photos[page].name, { full = !full }, Modifier.fillMaxSize().testTag("photoPage_$page"))
        }
        // Guards the moment after a delete shrinks the list. If page 4 of 5 is showing and a photo
        // is removed, lastIndex becomes 3 and p is read from index 3.
        val p = photos[pager.currentPage.coerceAtMost(photos.lastIndex)]
        if (!full) TopBar(p.name, { vm.back() }) {
            IconButton({
                runCatching {
                    // The read grant lets the app chosen in the chooser open the content uri.
                    val send = Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(p.uri))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // If no activity can take the chooser, the failure is logged and a message is
                    // shown instead of crashing.
                    ctx.startActivity(Intent.createChooser(send, T.s(R.string.s_019)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { CrashLog.log(ctx, "photoShare", it); vm.setMessage(T.s(R.string.s_029)) }
            }, Modifier.testTag("photoShare")) { Icon(Icons.Default.Share, T.s(R.string.s_019), tint = LocalPal.current.text) }
            IconButton({
                // permanent = false sends the photo to the trash. On Ok the photo is removed from
                // vm.photos, so the pager shrinks by one, and the viewer goes back when nothing is
                // left.
                vm.actions.deleteMedia(listOf(Target.of(p)), permanent = false) { r ->
                    if (r is DelResult.Error) vm.setMessage(r.message)
                    if (r is DelResult.Ok) { vm.photos = vm.photos - p; if (vm.photos.isEmpty()) vm.back() }
                }
            }, Modifier.testTag("photoDelete")) { Icon(Icons.Default.Delete, T.s(R.string.s_003), tint = LocalPal.current.danger) }
        }
    }
}

/** The media of one kind: a grid of videos, rows of audio, rows of documents and other files. */
@Composable
fun MediaScreen(vm: AppVm, s: Screen.Media) {
    val pal = LocalPal.current
    // Remembered per screen value, so opening another kind starts from an empty list rather than
    // the previous kind's items.
    var items by remember(s) { mutableStateOf<List<MediaEntry>>(emptyList()) }
    // Read again with the storage figures after refresh(), as a delete ends with it.
    LaunchedEffect(s, vm.tileStats) { items = withContext(Dispatchers.IO) { vm.loadMedia(s) } }
    Column(Modifier.fillMaxSize()) {
        TopBar(s.title, { vm.back() })
        MediaSelectionBar(vm, items.map { Target.of(it) })
        val list = Modifier.fillMaxSize().testTag("mediaList")
        when (s.kind) {
            // Videos show as thumbnails in a grid of cells at least 160dp wide. The other kinds
            // show as rows.
            MediaKind.VIDEO -> LazyVerticalGrid(GridCells.Adaptive(160.dp), list, contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The key lambda casts each entry to MediaEntry and keys it by uri, as the audio
                // and document lists below do directly.
                items(items.size, key = MediaItemKey({ _, e -> (e as MediaEntry).uri }, items), contentType = MediaItemContentType(items)) {
                    MediaItemContent(items, vm, pal, it)
                }
            }
            MediaKind.AUDIO -> LazyColumn(list) { items(items.size, key = { items[it].uri }) { AudioItemContent(items, vm, pal, it) } }
            else -> LazyColumn(list) { items(items.size, key = { items[it].uri }) { MediaEntryItem(items, vm, pal, it) } }
        }
    }
}

/** Plays a video uri with Media3; a playback error shows as text; the player is released on leaving. */
@Composable
fun VideoPlayerScreen(vm: AppVm, s: Screen.VideoPlayer) {
    val ctx = LocalContext.current
    // Set when building the player fails or when its listener reports a playback error. While it
    // is set, the text shows over the video.
    val error = remember(s) { mutableStateOf<String?>(null) }
    // Holds the PlayerView created by AndroidView. VideoPlayerDisposer receives it together with
    // the player and the listener.
    val view = remember { mutableStateOf<PlayerView?>(null) }
    // The player is built once per screen value. If building fails, the error is logged and shown,
    // the player is null, and the PlayerView gets no player.
    val player = remember(s) {
        runCatching { ExoPlayer.Builder(ctx).build().apply { setMediaItem(MediaItem.fromUri(s.uri)); prepare(); playWhenReady = true } }
            .onFailure { CrashLog.log(ctx, "videoPlayer", it); error.value = T.s(R.string.s_160) }.getOrNull()
    }
    // Keyed on the player, so a new screen value disposes the old player's effect before attaching
    // the new one.
    DisposableEffect(player) {
        val listener = VideoPlayerListener(ctx, error)
        player?.addListener(listener)
        VideoPlayerDisposer(this, player, listener, view, ctx)
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        TopBar(s.title, { vm.back() })
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The factory runs once: it hands the player to the view and records the view for
            // disposal.
            AndroidView({ PlayerView(it).apply { this.player = player; view.value = this } }, Modifier.fillMaxSize().testTag("videoPlayer"))
            error.value?.let { Text(it, color = Color.White, modifier = Modifier.testTag("playerError")) }
        }
    }
}

/** Plays an audio uri with Media3: play/pause and the length; the player is released on leaving. */
@Composable
fun AudioPlayerScreen(vm: AppVm, s: Screen.AudioPlayer) {
    val ctx = LocalContext.current
    val pal = LocalPal.current
    val playing = remember(s) { mutableStateOf(false) }
    val dur = remember(s) { mutableLongStateOf(0L) }
    val error = remember(s) { mutableStateOf<String?>(null) }
    // The player starts playing as soon as it is prepared. A new one is built only when the screen
    // value changes.
    val player = remember(s) { ExoPlayer.Builder(ctx).build().apply { setMediaItem(MediaItem.fromUri(s.uri)); prepare(); play() } }
    DisposableEffect(player) {
        // AudioPlayerListener keeps playing and dur in step with the player. The reused
        // VideoPlayerListener routes playback errors into error.
        val listener = AudioPlayerListener(playing, player, dur)
        player.addListener(listener)
        player.addListener(VideoPlayerListener(ctx, error))
        PlayerDisposable(player, listener)
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        TopBar(s.title, { vm.back() })
        Spacer(Modifier.height(48.dp))
        Icon(Icons.Default.MusicNote, null, Modifier.size(120.dp), tint = pal.accent)
        // Shows 0 until the listener has read the length from the player.
        Text(formatDuration(dur.longValue), color = pal.sub)
        error.value?.let { Text(it, color = pal.danger, modifier = Modifier.testTag("playerError")) }
        // playing is never set here. The button only calls pause or play, and the icon flips once
        // the listener reports the change.
        IconButton({ if (playing.value) player.pause() else player.play() }, Modifier.size(72.dp).testTag("audioPlayPause")) {
            Icon(if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow, T.s(R.string.s_301), Modifier.size(56.dp), tint = pal.accent)
        }
    }
}
