package dev.dalravex.chibifiles

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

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
