package dev.dalravex.chibifiles

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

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
