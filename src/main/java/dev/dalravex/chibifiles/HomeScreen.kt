/*
 * Builds the home screen and the storage-access screen. HomeScreen collects an ordered list of
 * Tile values: primary storage, one tile per entry of vm.volumes, photos, the five media kinds and
 * the tools. The apps and permissions tiles are added only when Flavor.appsFeatures is set. The
 * tiles are shown in an adaptive grid under a bar that holds search and a settings menu. The
 * storage and volume tiles go through browse, which sends the user to Screen.Permission while
 * all-files access is missing. PermissionScreen picks the request that fits the API level.
 */
package dev.dalravex.chibifiles

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The first screen after consent: a tile for each place the user starts from. */
@Composable
fun HomeScreen(vm: AppVm) {
    val pal = LocalPal.current
    // Read on each recomposition; it is both the target and the path of the first tile.
    val storage = FileOps.primaryStorage().absolutePath
    // Access is checked when the tile is tapped, not when the screen is built. A user who has just
    // granted access and taps again goes straight to the browser.
    fun browse(path: String, title: String) =
        if (safeHasAllFiles(vm.ctx)) vm.go(Screen.Browser(path, title)) else vm.go(Screen.Permission)
    // The tile id is the lowercase enum name, so MediaKind.VIDEO gives "video". None of these ids
    // matches the fixed ids used below, which keeps the grid keys unique.
    fun media(kind: MediaKind, title: String) = Tile(kind.name.lowercase(), title, kindIcon(kind)) { vm.go(Screen.Media(kind, title)) }
    // The order of the adds is the order of the grid. Every id must be distinct because it becomes
    // the lazy grid key, and a repeated key makes the grid throw.
    val tiles = buildList {
        add(Tile("storage", T.s(R.string.home_storage), Icons.Filled.Storage) { browse(storage, T.s(R.string.home_storage)) })
        // Each volume is keyed by "vol:" plus its absolute path. The prefix keeps a volume's id
        // apart from the fixed ids such as "storage".
        vm.volumes.forEach { v ->
            add(Tile("vol:" + v.dir.absolutePath, v.title, Icons.Filled.SdStorage) { browse(v.dir.absolutePath, v.title) })
        }
        add(Tile("photos", T.s(R.string.home_photos), Icons.Filled.Photo) { vm.go(Screen.Photos) })
        add(media(MediaKind.VIDEO, T.s(R.string.home_video)))
        add(media(MediaKind.AUDIO, T.s(R.string.home_audio)))
        add(media(MediaKind.DOCS, T.s(R.string.home_docs)))
        add(media(MediaKind.DOWNLOADS, T.s(R.string.home_downloads)))
        add(media(MediaKind.RECENT, T.s(R.string.home_recent)))
        // Without appsFeatures this tile is left out entirely, so the grid simply has one cell
        // fewer. No disabled tile takes its place.
        if (Flavor.appsFeatures) add(Tile("apps", T.s(R.string.home_apps), Icons.Filled.Apps) { vm.go(Screen.Apps) })
        add(Tile("favorites", T.s(R.string.s_119), Icons.Filled.Star) { vm.go(Screen.Favorites) })
        add(Tile("trash", T.s(R.string.home_trash), Icons.Filled.Delete) { vm.go(Screen.Trash) })
        add(Tile("cleaner", T.s(R.string.s_093), Icons.Filled.CleaningServices) { vm.go(Screen.Cleaner) })
        add(Tile("analyze", T.s(R.string.s_112), Icons.Filled.PieChart) { vm.go(Screen.Analyze) })
        add(Tile("vault", T.s(R.string.s_124), Icons.Filled.Lock) { vm.go(Screen.Vault) })
        add(Tile("wifi", T.s(R.string.s_663), Icons.Filled.Wifi) { vm.go(Screen.WifiShare) })
        add(Tile("nearby", T.s(R.string.home_nearby), Icons.Filled.Share) { vm.go(Screen.Nearby) })
        add(Tile("qr", T.s(R.string.s_437), Icons.Filled.QrCodeScanner) { vm.go(Screen.Qr) })
        add(Tile("scan", T.s(R.string.home_scan), Icons.Filled.DocumentScanner) { vm.go(Screen.Scan) })
        if (Flavor.appsFeatures) add(Tile("perms", T.s(R.string.s_430), Icons.Filled.Security) { vm.go(Screen.AppPerms) })
        add(Tile("undo", T.s(R.string.home_undo), Icons.Filled.Undo) { vm.go(Screen.UndoHistory) })
    }
    // Holds whether the overflow menu is open across recompositions. It is cleared both on dismiss
    // and before navigating to settings.
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // The status-bar inset is applied before the fixed 56dp height, so the 56dp is measured
        // below the system bar.
        Row(
            Modifier.fillMaxWidth().background(pal.bar).statusBarsPadding().height(56.dp).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes all the leftover width, which pushes the search and menu buttons to
            // the end of the row.
            Text(T.s(R.string.app_name), color = pal.text, fontSize = 20.sp, modifier = Modifier.weight(1f))
            IconButton(onClick = { vm.go(Screen.Search) }, modifier = Modifier.testTag("homeSearch")) { HomeSearchIcon(pal) }
            Box {
                IconButton(onClick = { menu = true }, modifier = Modifier.testTag("homeMore")) { HomeMoreIcon(pal) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text(T.s(R.string.home_settings)) }, modifier = Modifier.testTag("menuSettings"),
                        onClick = { menu = false; vm.go(Screen.Settings) })
                }
            }
        }
        // Sits between the bar and the grid, so it scrolls separately from the tiles.
        PlacesStrip(vm)
        // Adaptive fits as many columns of at least 96dp as the width allows. On a 360dp screen,
        // the 12dp padding on each side leaves 336dp. With 10dp spacing, (336 + 10) / (96 + 10)
        // rounds down to 3 columns.
        LazyVerticalGrid(
            GridCells.Adaptive(96.dp),
            Modifier.fillMaxSize().testTag("homeGrid"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by tile id lets the grid keep each cell's state when the list changes, for
            // example when a volume appears and shifts later tiles.
            items(tiles.size, key = { tiles[it].id }) { HomeTileContent(tiles, vm, it) }
        }
    }
}

/**
 * Because this when is used as an expression, it must cover every MediaKind. A new kind will not
 * compile until it has an icon here.
 */
private fun kindIcon(kind: MediaKind) = when (kind) {
    MediaKind.VIDEO -> Icons.Filled.VideoFile
    MediaKind.AUDIO -> Icons.Filled.AudioFile
    MediaKind.DOCS -> Icons.Filled.Description
    MediaKind.DOWNLOADS -> Icons.Filled.Download
    MediaKind.RECENT -> Icons.Filled.Schedule
}

/** Asks for storage access; [AppVm.onResumeRefresh] returns to where the user was once it is granted. */
@Composable
fun PermissionScreen(vm: AppVm) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    // R is API 30. Below it, storage access is a runtime permission. From API 30 on, all-files
    // access is granted on a system settings page.
    val api30 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    Column(Modifier.fillMaxSize()) {
        TopBar(T.s(R.string.perm_title), { vm.back() })
        Column(Modifier.padding(24.dp)) {
            Text(T.s(R.string.perm_text), color = pal.text)
            Spacer(Modifier.height(24.dp))
            // On API 30 and above, this first opens the settings page for this package via a
            // "package:" uri. If that start fails, it opens the general list of apps that have
            // all-files access.
            Button(
                onClick = {
                    if (!api30) vm.requestLegacyStorage()
                    else runCatching {
                        ctx.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + ctx.packageName)))
                    }.onFailure { ctx.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
                },
                modifier = Modifier.fillMaxWidth().testTag("permGrant"),
            ) { PermissionButtonText(api30) }
        }
    }
}
