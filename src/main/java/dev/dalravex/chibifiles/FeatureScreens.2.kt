package dev.dalravex.chibifiles

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                        onClick = { ask.value = false; f.clearOwnCache() },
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
                items(f.cleanItems, key = { it.path }) { item ->
                    CleanItemRow(item, f, p)
                }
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
