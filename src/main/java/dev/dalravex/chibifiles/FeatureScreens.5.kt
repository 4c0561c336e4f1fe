package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// ---------- Favorites lazy items contributor ----------
private fun favoritesItems(features: Features, pal: Pal, vm: AppVm, lazyColumn: LazyListScope) {
    lazyColumn.item { FavoritesHeader(pal) }
    if (features.favorites.isEmpty()) {
        lazyColumn.item { EmptyFavorites(pal) }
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
            onClick = { if (dir) vm.go(p) else vm.openFile(p) },
            onClose = { vm.removeFavorite(p) },
        )
    }
    lazyColumn.item { RecentsHeader(pal) }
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
            onClick = { if (dir) vm.go(p) else vm.openFile(p) },
            onClose = null,
        )
    }
}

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
