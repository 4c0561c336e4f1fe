package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import java.io.File

/** Progress bar + cancel for any in-flight task. */
@Composable fun BusyBar(vm: AppVm) {
  val f = vm.feat
  val s = vm.strings
  // A null busy title renders nothing, so the bar appears only while a task runs.
  val title = f.busyTitle ?: return
  val pal = LocalPal.current
  Row(
    Modifier.fillMaxWidth().background(pal.card)
      .padding(horizontal = 12.dp, vertical = 6.dp)
      .testTag("busyBar"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      // The percentage truncates, so progress 0.456 shows as 45%.
      Text(
        "$title · ${(f.busyProgress * 100).toInt()}%",
        color = pal.text, fontSize = 12.sp,
      )
      // Progress is passed as a lambda, so the value is read when the bar draws.
      LinearProgressIndicator(
        progress = { f.busyProgress },
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = pal.accent,
      )
    }
    TextButton(onClick = { f.cancelBusy() }) {
      Text(s.cancel, color = pal.danger)
    }
  }
}

// ─────────────────────────────── Quick-access places ───────────────────────────────

/** Quick-access chips: the user's favorites first, then recents (skipping duplicates).
 *  Favorites are marked with a star. Loads lazily once shown. */
@Composable
fun PlacesStrip(vm: AppVm) {
    val feat = vm.feat
    val pal = LocalPal.current
    // Keyed on Unit, so it loads once each time the strip enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { feat.loadPlaces() }
    val favs = feat.favorites
    // Recents whose path is already a favorite are dropped so each place shows once, as a star.
    // Duplicates inside the favorites themselves are kept.
    val items = favs.map { Triple(it.path, it.title, true) } +
        feat.recents
            .filter { r -> favs.none { it.path == r.path } }
            .map { Triple(it.path, it.title, false) }
    // With no favorites and no recents, the padded row is not drawn at all.
    if (items.isEmpty()) return
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("places"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Capped at 14 chips, so recents are cut first. For example, 3 favorites and 20 recents
        // with one shared path give 22 items, shown as 3 starred and 11 recent.
        for ((path, title, isFav) in items.take(14)) {
            AssistChip(
                onClick = { vm.openPath(path, title) },
                label = { Text(title, softWrap = false, maxLines = 1) },
                leadingIcon = {
                    Icon(
                        if (isFav) Icons.Default.Star else Icons.Default.History,
                        null,
                        Modifier.size(16.dp),
                        tint = if (isFav) Color(0xFFFFC107) else pal.sub,
                    )
                },
            )
        }
    }
}

// Favorites dedicated screen

@Composable
fun FavoritesScreen(vm: AppVm) {
    val feat = vm.feat; val pal = LocalPal.current
    LaunchedEffect(Unit) { feat.loadPlaces() }
    Column(Modifier.fillMaxSize().testTag("favorites")) {
        TopBar(T.s(R.string.s_119), onBack = { vm.back() })
        LazyColumn(Modifier.fillMaxSize()) { favoritesItems(feat, pal, vm, this) }
    }
}

// ---------- Favorites lazy items contributor ----------
private fun favoritesItems(features: Features, pal: Pal, vm: AppVm, lazyColumn: LazyListScope) {
    lazyColumn.item { FavoritesFirstTitle(pal)(this) }
    if (features.favorites.isEmpty()) {
        lazyColumn.item { FavoritesHint(pal)(this) }
    }
    // Keys must be unique across the whole list; the "f" and "r" prefixes keep a path that is both
    // a favorite and a recent from clashing.
    lazyColumn.items(
        features.favorites,
        key = { "f" + it.path },
    ) { f ->
        val p = f.path
        val dir = isDir(File(p))
        PlaceRow(
            title = f.title, path = p,
            icon = if (dir) Icons.Default.Folder else Icons.Default.InsertDriveFile,
            onClick = { if (dir) vm.openPath(p) else vm.openFile(p) },
            onClose = { vm.removeFavorite(p) },
        )
    }
    lazyColumn.item { FavoritesSecondTitle(pal)(this) }
    lazyColumn.items(
        features.recents,
        key = { "r" + it.path },
    ) { r ->
        val p = r.path
        val dir = isDir(File(p))
        // The icon follows the stored kind, but the click below follows what is on disk when the
        // row composes, so the two can differ.
        val icon = when (r.kind) {
            "dir" -> Icons.Default.Folder
            else -> Icons.Default.InsertDriveFile
        }
        PlaceRow(
            title = r.title, path = p, icon = icon,
            onClick = { if (dir) vm.openPath(p) else vm.openFile(p) },
            onClose = null,
        )
    }
}

internal fun isDir(f: File): Boolean = f.isDirectory

// ---------- Shared rows ----------
@Composable
internal fun PlaceRow(title: String, path: String, icon: ImageVector, onClick: () -> Unit, onClose: (() -> Unit)? = null) {
    val pal = LocalPal.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = pal.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val storagePrefix = FileOps.primaryStorage().absolutePath
            // Paths under primary storage show relative to it. With a root of /sdcard,
            // /sdcard/Docs shows as /Docs, and the root itself shows as "/". Other paths show in
            // full.
            val txt = path.removePrefix(storagePrefix).ifBlank { "/" }
            Text(txt, color = pal.sub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A null onClose hides the button, so recents cannot be removed from this row.
        if (onClose != null) IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, T.s(R.string.s_123), tint = pal.sub)
        }
    }
}
