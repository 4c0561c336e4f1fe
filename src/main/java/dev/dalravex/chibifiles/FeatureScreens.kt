package dev.dalravex.chibifiles

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPath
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource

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

@Composable
fun CleanerScreen(vm: AppVm) {
    val f = vm.feat
    val p = LocalPal.current
    val confirmOpen = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition. It scans only when
    // there are no results and no scan is running, so coming back keeps the earlier list and never
    // restarts a scan in progress.
    LaunchedEffect(Unit) { if (f.cleanItems.isEmpty() && !f.cleanRunning) { f.scanClean() } }
    Column(
        modifier = Modifier.fillMaxSize().testTag("cleaner"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        TopBar(title = T.s(R.string.s_093), onBack = { vm.back() }, actions = {
            TextButton(
                onClick = { vm.go(Screen.Trash) },
                modifier = Modifier.testTag("cleanTrash"),
            ) { CleanTrashLabel(p) }
        })
        // Mode chips.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // Tapping a chip starts a new scan in that mode, even when it is already selected.
            for (m in CleanMode.values()) FilterChip(
                selected = f.cleanMode == m, onClick = { f.scanClean(m) },
                label = { Text(m.title, softWrap = false, maxLines = 1) }, modifier = Modifier.testTag("clean_" + m.name)
            )
        }
        // Big-files size threshold picker (shown only in the BIG mode).
        if (f.cleanMode == CleanMode.BIG) Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(T.s(R.string.s_095), color = p.sub, fontSize = 12.sp)
            // The thresholds are in MB. At 1000 and above the label uses the whole-thousands
            // string, so 1000 shows as 1 through s_096. The threshold is set before scanClean so
            // the new scan uses it.
            for (mb in listOf(50, 100, 250, 500, 1000)) FilterChip(
                selected = f.bigMb == mb,
                onClick = { f.setBigThreshold(mb); f.scanClean() },
                label = {
                    Text(
                        if (mb >= 1000) T.s(R.string.s_096, mb / 1000) else T.s(R.string.s_097, mb),
                        softWrap = false, maxLines = 1
                    )
                }
            )
        }
        // Summary line.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (f.cleanRunning) T.s(R.string.s_098) else T.s(
                    R.string.s_099,
                    f.cleanItems.size, f.cleanSelected.size, formatSize(f.cleanSelectedBytes)
                ),
                modifier = Modifier.weight(1f).testTag("cleanSummary"), color = p.sub, fontSize = 12.sp
            )
            TextButton(
                onClick = { f.selectAllClean() }, modifier = Modifier.testTag("cleanSelectAll"),
                enabled = f.cleanItems.isNotEmpty()
            ) { CleanSelectAllLabel() }
        }
        if (f.cleanRunning) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), color = p.accent
        )
        if (f.cleanMode == CleanMode.CACHE) {
            // Cache mode: clear our own cache or open the system storage settings.
            val ask = remember { mutableStateOf(false) }
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("cacheMode"),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start
            ) {
                Text(T.s(R.string.s_101, formatSize(f.ownCache)), color = p.text)
                Button(onClick = { ask.value = true }, modifier = Modifier.fillMaxWidth().testTag("clearOwnCache")) {
                    Icon(Icons.Default.Delete, contentDescription = null); Spacer(Modifier.width(8.dp))
                    Text(T.s(R.string.s_102))
                }
                Text(T.s(R.string.s_103), color = p.sub, fontSize = 12.sp)
                OutlinedButton(onClick = { f.openSystemStorage() }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Apps, contentDescription = null); Spacer(Modifier.width(8.dp))
                    Text(T.s(R.string.s_104))
                }
                Text(T.s(R.string.s_105), color = p.sub, fontSize = 12.sp)
            }
            // This dialog state is remembered inside the CACHE branch. Switching to another mode
            // drops it from composition, so the dialog starts closed when CACHE is picked again.
            if (ask.value) AlertDialog(
                onDismissRequest = { ask.value = false },
                confirmButton = {
                    TextButton(
                        onClick = { ask.value = false; f.clearOwnCache(); f.setOwnCache(f.cacheSize()) },
                        modifier = Modifier.testTag("clearOwnCacheOk")
                    ) { CacheClearLabel() }
                },
                dismissButton = { TextButton(onClick = { ask.value = false }) { Text(T.s(R.string.cancel_action)) } },
                title = { Text(T.s(R.string.s_106)) },
                text = { Text(T.s(R.string.s_107, formatSize(f.ownCache))) }
            )
        } else {
            // The weight makes the list fill the leftover height, which keeps the delete button
            // pinned below it.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // While a scan runs with no results yet, the list stays blank and only the
                // progress bar shows. The empty notice waits until the scan ends.
                if (!f.cleanRunning && f.cleanItems.isEmpty()) item { CleanEmptyNotice(p) }
                // Items are keyed by path, so paths in cleanItems must be unique. LazyColumn
                // throws when two items share a key.
                val row = CleanerItemContent(f.cleanItems, f, p)
                items(f.cleanItems.size, key = { f.cleanItems[it].path }) { i -> row(this, i) }
            }
            // Disabled with an empty selection, so the confirm dialog cannot open for zero files.
            Button(
                onClick = { confirmOpen.value = true },
                modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("cleanDelete"),
                enabled = f.cleanSelected.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = p.danger)
            ) {
                Icon(Icons.Default.Delete, contentDescription = null); Spacer(Modifier.width(8.dp))
                Text(T.s(R.string.s_110, f.cleanSelected.size))
            }
        }
    }
    // This dialog sits outside the Column and after it, so it is drawn over the whole screen. Its
    // title and byte count read the live selection while it is open.
    if (confirmOpen.value) {
        // The confirm action closes the dialog before deleting, so the dialog is already gone when
        // the selection changes.
        AlertDialog(
            onDismissRequest = { confirmOpen.value = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmOpen.value = false; f.deleteCleanSelected() },
                    modifier = Modifier.testTag("cleanConfirm")
                ) { CleanConfirmLabel(p) }
            },
            dismissButton = { TextButton(onClick = { confirmOpen.value = false }) { Text(T.s(R.string.cancel_action)) } },
            title = { Text(T.p(R.plurals.pl_delete_files, f.cleanSelected.size)) },
            text = { Text(T.s(R.string.s_111, formatSize(f.cleanSelectedBytes))) }
        )
    }
}

@Composable
fun AnalyzeScreen(vm: AppVm) {
    val f = vm.feat; val pal = LocalPal.current
    // Keyed on Unit, this runs once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { f.analyze() }
    Column(Modifier.fillMaxSize().testTag("analyze")) {
        TopBar(T.s(R.string.s_112), { vm.back() }) {
            // a manual re-scan replaces the cached report
            IconButton(onClick = { f.analyze() }) {
                Icon(analyzeButtonIconVector(pal.fg), stringResource(R.string.cd_rescan),
                    Modifier.size(22.dp))
            }
        }
        val r = f.report
        if (r == null) Box(Modifier.fillMaxSize(), Alignment.Center) {
            if (f.analyzing) CircularProgressIndicator(color = pal.accent)
            else Text(T.s(R.string.s_114), color = pal.sub)
        } else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { ReportHeader(r, pal) }
            if (!r.appsKnown && Flavor.appsFeatures) item { AppsNotice(pal, f) }
            val parts = r.parts.entries.toList()
            items(parts.size,
                key = { i -> parts[i].key.name }) { i ->
                storageRow(parts, i, pal)
            }
            item { VaultNotice(vm) }
        }
    }
}

@Composable
fun Donut(parts: Map<StorageCat, Long>, modifier: Modifier) {
    // Floor of 1 keeps the division below finite when every part is zero; all sweeps are then 0
    // and nothing is drawn.
    val total = parts.values.sum().coerceAtLeast(1L)
    Canvas(modifier) {
        val stroke = size.minDimension * 0.16f
        // Shrinking the arc box by the stroke width keeps the centered stroke inside the canvas:
        // at 200 px, stroke is 32 and the box is 168, leaving 16 on each side.
        val arcSize = Size(size.minDimension - stroke, size.minDimension - stroke)
        val tl = Offset((size.width - arcSize.width) / 2, (size.height - arcSize.height) / 2)
        // start at 12 o'clock; skip slivers and leave a small gap between slices
        var start = -90f
        parts.forEach { (c, v) ->
            val sweep = v * 360f / total
            if (sweep > 0.3f) drawArc(Color(c.color), start, sweep - 0.6f, false, tl, arcSize,
                style = Stroke(width = stroke))
            // Start advances by the full sweep even for skipped or trimmed slices, so each slice
            // keeps its true angle. A quarter share sweeps 90 but draws 89.4.
            start += sweep
        }
    }
}

@Composable fun CleanTrashLabel(p: Pal) = Text(T.s(R.string.s_539), color = p.accent)
@Composable fun CleanSelectAllLabel() = Text(T.s(R.string.clean_select_all))
@Composable fun CacheClearLabel() = Text(T.s(R.string.s_108))
@Composable fun CleanConfirmLabel(p: Pal) = Text(T.s(R.string.s_003), color = p.danger)
@Composable fun CleanEmptyNotice(p: Pal) =
    Text(T.s(R.string.clean_empty), Modifier.padding(24.dp).testTag("cleanEmpty"), color = p.sub)

/** The rescan icon with its path filled in [tint]. */
fun analyzeButtonIconVector(tint: Color): ImageVector {
    val path = Icons.Filled.Refresh.root.first() as VectorPath
    return ImageVector.Builder("rescan", 24.dp, 24.dp, 24f, 24f).addPath(path.pathData, fill = SolidColor(tint)).build()
}

/** Used and total space over the donut of the parts. */
@Composable
fun ReportHeader(r: StorageReport, pal: Pal) {
    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Donut(r.parts, Modifier.size(180.dp))
        Text(T.s(R.string.analyze_used, formatSize(r.total - (r.parts[StorageCat.FREE] ?: 0L)), formatSize(r.total)),
            Modifier.padding(top = 12.dp).testTag("analyzeUsed"), color = pal.text, fontSize = 16.sp)
    }
}

/** App sizes need usage access: the notice opens its system screen. */
@Composable
fun AppsNotice(pal: Pal, f: Features) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(T.s(R.string.analyze_apps_notice), color = pal.sub, fontSize = 12.sp)
        TextButton(onClick = {
            runCatching { f.ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }) { Text(T.s(R.string.s_476)) }
    }
}

/** One category: its colour, title, size and share of the total. */
@Composable
fun storageRow(parts: List<Map.Entry<StorageCat, Long>>, i: Int, pal: Pal) {
    val (c, v) = parts[i]
    val total = parts.sumOf { it.value }.coerceAtLeast(1L)
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("cat_" + c.name), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(Color(c.color), CircleShape))
        Text(c.title, Modifier.weight(1f).padding(start = 12.dp), color = pal.text)
        Text("${formatSize(v)} · ${v * 100 / total}%", color = pal.sub, fontSize = 13.sp)
    }
}

@Composable
fun VaultNotice(vm: AppVm) =
    Text(T.s(R.string.analyze_vault_notice), Modifier.padding(vertical = 12.dp), color = LocalPal.current.sub, fontSize = 12.sp)
