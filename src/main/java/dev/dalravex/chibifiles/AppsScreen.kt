/*
 * Lists installed apps, loading them off the main thread with a progress bar until the first list
 * arrives. On each resume it asks AppsRefreshBus whether to load again. The top bar holds the
 * export-folder button and the recent-first toggle. Rows come from AppsScreenItem and are keyed by
 * package name, and AppIcon draws one app's icon with a fallback.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installed apps by name or most recent first; the list is read again after a package change. */
@Composable
fun AppsScreen(vm: AppVm) {
    val pal = LocalPal.current
    var apps by remember { mutableStateOf<List<AppEntry>?>(null) }
    // A counter that only exists to change: each increment restarts the LaunchedEffect below and
    // reloads the list.
    var stale by remember { mutableStateOf(0) }
    // apps is null only before the first load. A reload keeps the old list on screen until the new
    // one is assigned.
    LaunchedEffect(stale) { apps = withContext(Dispatchers.IO) { vm.loadApps() } }
    // Back from the system uninstall/install screens, a marked change loads the list again.
    LifecycleResumeEffect(Unit) {
        // Runs on every resume, but the list reloads only when consume() returns true.
        if (AppsRefreshBus.consume()) stale++
        onPauseOrDispose {}
    }
    Column(Modifier.fillMaxSize().background(pal.bg).testTag("apps")) {
        TopBar(T.s(R.string.home_apps), { vm.back() }) {
            // Opens the browser on the folder that ApkExport.apkDir() gives.
            IconButton(onClick = { vm.openPath(ApkExport.apkDir().path) }) { AppsScreenFolderIcon(pal) }
            IconButton(onClick = { vm.appsRecent = !vm.appsRecent }, Modifier.testTag("appsSort")) {
                // The icon takes the accent tint while recent-first order is on.
                Icon(Icons.AutoMirrored.Filled.Sort, T.s(R.string.s_537), tint = if (vm.appsRecent) pal.accent else pal.fg)
            }
        }
        val all = apps
        if (all == null) LinearProgressIndicator(Modifier.fillMaxWidth(), color = pal.accent)
        else {
            // Sorting works on the list already loaded, so the toggle never reloads the apps.
            val list = if (vm.appsRecent) AppSort.recentFirst(all) else all
            val row = AppsScreenItem(list, vm, pal)
            val key = AppsScreenItemKey({ (it as AppEntry).packageName }, list)
            LazyColumn(Modifier.fillMaxSize().testTag("appsList")) {
                // Rows are keyed by package name, so they keep their identity when the order
                // flips.
                items(list.size, { key(it)!! }, AppsScreenContentType(AppsScreenNullKey, list)) { i ->
                    row(this, i)
                }
            }
        }
    }
}

/** The app's launcher icon, or a generic one when it can't be read. */
@Composable
fun AppIcon(pkg: String, size: Dp = 40.dp) {
    val ctx = LocalContext.current
    // The icon is remembered per package, so it is read and scaled to a 96 by 96 bitmap once,
    // whatever size it is drawn at. Any failure of the lookup leaves null.
    val bmp = remember(pkg) {
        runCatching { ctx.packageManager.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap() }.getOrNull()
    }
    if (bmp != null) Image(bmp, null, Modifier.size(size))
    else Icon(Icons.Default.Android, null, Modifier.size(size), tint = LocalPal.current.accent)
}
