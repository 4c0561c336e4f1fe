/*
 * Builds the Compose screen for sending files to a nearby device and receiving files from one,
 * reading and writing its state on the shared Nearby object: outgoing files, offer, codes,
 * progress, error and the sending, receiving and searching flags. NearbyScreen owns the tab, the
 * file picker and the permission launcher. The Send and Receive panes reach back into that
 * launcher through withPerms, which parks an action in a shared pending slot until the permission
 * result arrives. While an incoming offer waits for an answer, DecisionPane replaces the Receive
 * tab's content, and leaving a tab stops that tab's mode.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size as GeometrySize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Top-level screen; it recomposes whenever the Nearby fields it reads change, so status, code,
 * progress and peers appear without explicit refresh calls.
 */
@Composable
fun NearbyScreen(vm: AppVm) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    // Default to Receive when there is nothing to send.
    var tab by remember { mutableStateOf(if (Nearby.outgoing.isEmpty()) 1 else 0) }
    val offer = Nearby.offer
    // Holds at most one action waiting on a permission dialog; withPerms fills it and the launcher
    // callback below consumes it.
    val pending = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Runs after the permission dialog: the pending action runs only if none of
    // NearbyRules.permissions() came back denied. Permissions absent from the result map, such as
    // POST_NOTIFICATIONS, do not count as denied.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val denied = NearbyRules.permissions().any { result[it] == false }
        // On denial, the error comes from Nearby.ready(ctx), falling back to a fixed string when
        // that returns null.
        if (denied) Nearby.error = Nearby.ready(ctx) ?: T.s(R.string.s_320) else pending.value?.invoke()
        // Cleared on both paths so a stale action can never fire on a later, unrelated permission
        // result.
        pending.value = null
    }
    // Picked files are appended to Nearby.outgoing, not replacing it, and picking the same file
    // twice adds it twice; an empty pick (dialog dismissed) leaves the list as it is.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) {
            Nearby.outgoing = Nearby.outgoing + uris.map { uri ->
                var name = uri.lastPathSegment ?: "file"
                var size = -1L
                // Display name and size from the provider; falls back to the path segment and -1.
                runCatching {
                    // Queries only the display-name and size columns; a null cursor, an empty
                    // cursor or a thrown exception leaves the fallback values in place.
                    ctx.contentResolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { c ->
                        if (c.moveToFirst()) {
                            c.getString(0)?.let { name = it }
                            // A null size column maps to -1, which later code treats as unknown
                            // size.
                            size = if (!c.isNull(1)) c.getLong(1) else -1L
                        }
                    }
                }
                Target(uri.toString(), name, "", size)
            }
        }
    }
    // NearbyDisposer() supplies the onDispose result, so whatever it does runs when this screen
    // leaves composition.
    DisposableEffect(Unit) { NearbyDisposer() }

    Column(Modifier.fillMaxSize().testTag("nearby")) {
        TopBar("Chibi Drop", { vm.back() })
        TabRow(selectedTabIndex = tab, containerColor = pal.bar) {
            Tab(tab == 0, {
                // Going to Send stops any running receive, so the device is never advertising as a
                // receiver while on the Send tab.
                tab = 0; Nearby.stopReceive()
            }, text = { Text(T.s(R.string.s_321)) }, modifier = Modifier.testTag("nearbyTabSend"))
            Tab(tab == 1, {
                // Going to Receive likewise stops a running search.
                tab = 1; Nearby.stopSearch()
            }, text = { Text(T.s(R.string.s_322)) }, modifier = Modifier.testTag("nearbyTabRecv"))
        }
        // The decision pane appears only on the Receive tab while receiving, with an offer present
        // and no transfer yet in progress; the early return skips the rest of the column,
        // including the copy-log button.
        if (tab == 1 && offer != null && Nearby.receiving && Nearby.progress == null) {
            DecisionPane(offer, Nearby.code)
            return@Column
        }
        Column(Modifier.padding(16.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The plain-language explainer.
            Text(
                T.s(R.string.s_nearby_explainer),
                color = pal.sub,
                fontSize = 12.sp,
            )
            Nearby.error?.let { Text(it, color = pal.danger, modifier = Modifier.testTag("nearbyError")) }
            Nearby.status?.let { Text(it, color = pal.text, fontSize = 14.sp) }
            Nearby.code?.let {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).padding(12.dp),
                ) {
                    Text(T.s(R.string.s_323), color = pal.sub, fontSize = 12.sp)
                    Text(
                        it,
                        color = pal.accent,
                        fontSize = 34.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.testTag("nearbyCode"),
                    )
                }
            }
            // The progress value is used as a 0 to 1 fraction: 0.457 gives a bar at about 46% and
            // the label "45%", because toInt() truncates.
            Nearby.progress?.let {
                LinearProgressIndicator({ it }, modifier = Modifier.fillMaxWidth(), color = pal.accent)
                Text("${(it * 100).toInt()}%", color = pal.sub, fontSize = 12.sp)
            }
            // weight(1f) gives the pane the space left after the header rows. Only Receive
            // scrolls, because the Send pane contains a weighted LazyColumn, which cannot sit
            // inside a verticalScroll parent.
            Column(
                Modifier.weight(1f).then(
                    if (tab == 1) Modifier.verticalScroll(rememberScrollState()) else Modifier,
                ),
            ) {
                if (tab == 0) {
                    SendPane(vm, { pick.launch(arrayOf("*/*")) }, {
                        withPerms(ctx, permLauncher, pending, it)
                    })
                } else {
                    RecvPane { withPerms(ctx, permLauncher, pending, it) }
                }
            }
            val clip = LocalClipboardManager.current
            // Copies the whole NearbyLog text to the clipboard and confirms through vm.message.
            TextButton({
                clip.setText(AnnotatedString(NearbyLog.text()))
                vm.message = T.s(R.string.s_324)
            }, Modifier.testTag("nearbyCopyLog")) {
                Text(T.s(R.string.s_325))
            }
        }
    }
}

/**
 * Runs action at once when every Nearby permission (and, on API 33+, notifications) is already
 * granted. Otherwise it stores action in pending and requests all missing ones in a single dialog.
 * A second call before the result arrives replaces the stored action, so only the latest one runs.
 */
private fun withPerms(
    ctx: Context,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pending: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    val missing = NearbyRules.permissions().filter {
        ContextCompat.checkSelfPermission(
            ctx,
            it,
        ) != PackageManager.PERMISSION_GRANTED
    }
    // POST_NOTIFICATIONS rides the same launcher as the Nearby permissions, but the result
    // handler doesn't check it, so it never gates the action.
    val notif = if (Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        listOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyList()
    }
    if (missing.isEmpty() && notif.isEmpty()) {
        action()
    } else {
        pending.value = action
        launcher.launch((missing + notif).toTypedArray())
    }
}

/**
 * Send-tab controls. While Nearby.sending is true, only the cancel button replaces the scan,
 * manual-code and search controls.
 */
@Composable
private fun ColumnScope.SendPane(vm: AppVm, onPickFiles: () -> Unit, withPerms: (() -> Unit) -> Unit) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    val files = Nearby.outgoing
    // The collection stays managable while searching - files can be added or removed while a scan
    // runs, so nothing is locked rather than silently frozen.

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The total skips unknown sizes by clamping -1 to 0: sizes 100, -1 and 300 show a total of
        // 400, and the total is omitted entirely unless some file has a positive size.
        Text(
            T.s(R.string.s_326, files.size) +
                (if (files.any { it.size > 0 }) " \u00b7 ${formatSize(files.sumOf { it.size.coerceAtLeast(0) })}" else ""),
            color = pal.text,
            modifier = Modifier.weight(1f).testTag("nearbyCount"),
        )
        // Clear only wipes the collection, so it waits out an in-flight transfer too.
        TextButton(onPickFiles, enabled = !Nearby.sending) { 
            Text(
                T.s(
                    R.string.s_327
                )
            )
        }
        // Clear is offered only when there is something to clear.
        if (files.isNotEmpty()) {
            TextButton({ Nearby.outgoing = emptyList() }, enabled = !Nearby.sending) { 
                Text(
                    T.s(R.string.s_251)
                )
            }
        }
    }
    if (Nearby.sending) {
        OutlinedButton(Nearby::cancelSend, Modifier.fillMaxWidth().testTag("nearbyCancel")) {
            Text(
                T.s(R.string.s_251),
                color = pal.danger,
            )
        }
    } else {
        // Reach by QR (scan the receiver's code, or type its code) comes first; "Search Nearby" is
        // the secondary option below.
        var manual by remember { mutableStateOf("") }

        // The journeyapps zxing scanner, QR_CODE only. A successful scan connects with the
        // embedded credentials.
        val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
            val contents = result.contents
            // A null content means the scanner was closed without a result, which is ignored
            // silently.
            if (contents != null) {
                // Scanned text that DropQr.parse does not accept sets a visible error and a log
                // line, and no connection is attempted.
                val creds = DropQr.parse(contents)
                if (creds == null) {
                    Nearby.error = 
                        T.s(R.string.s_328)
                    NearbyLog.add("qr: scanned, not ours")
                } else withPerms { Nearby.sendByCode(ctx, creds) }
            }
        }
        Text(
            T.s(R.string.s_329),
            color = pal.sub,
            fontSize = 12.sp,
        )
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Scanning is pointless with nothing to send, so the button stays disabled until the
            // outgoing list is non-empty.
            Button(
                onClick = {
                    scan.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt(T.s(R.string.s_330))
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                },
                enabled = files.isNotEmpty(),
                modifier = Modifier.weight(1f).testTag("nearbyScan"),
            ) { Text(T.s(R.string.s_331)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = manual,
                onValueChange = { manual = it.uppercase().take(14) },
                label = { Text(T.s(R.string.s_332)) },
                singleLine = true,
                modifier = Modifier.weight(1f).testTag("nearbyManual"),
            )
            TextButton({
                val creds = DropQr.fromManual(manual)
                // The manual path goes through the same permission gate as the scan path.
                if (creds == null) Nearby.error = T.s(R.string.s_333) else withPerms { Nearby.sendByCode(ctx, creds) }
            }, enabled = files.isNotEmpty() && manual.isNotBlank(), modifier = Modifier.testTag("nearbyManualGo")) {
                Text(T.s(R.string.s_334))
            }
        }
        Text(T.s(R.string.s_335), color = pal.sub, fontSize = 12.sp)
        // Search is gated both by a non-empty outgoing list and by withPerms, the same as the code
        // paths.
        Button({ withPerms { Nearby.startSearch(ctx) } }, Modifier.fillMaxWidth().testTag("nearbySearch"), enabled = files.isNotEmpty()) {
            Text(
                T.s(R.string.s_336)
            )
        }
        // The indeterminate bar shows only while a search runs, nothing has been found yet and the
        // timeout has not fired.
        if (Nearby.searching && Nearby.peers.isEmpty() && !Nearby.searchTimedOut) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = pal.accent)
        }
        if (Nearby.searchTimedOut) {
            Text(
                NearbyText.TIMEOUT_HINT,
                color = pal.sub,
                fontSize = 12.sp,
                modifier = Modifier.testTag("nearbyTimeout"),
            )
        }
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by peer address so each row keeps its state as the list changes;
            // LazyColumn requires these keys to be unique.
            items(Nearby.peers, key = { it.address }) { dev ->
                NearbyPeerRow(dev, ctx, pal)
            }
        }
    }

}

/**
 * Receive-tab controls. Before receiving starts it shows only an explainer and a start button,
 * then returns early. While receiving it shows the QR card, or the device name if there is no QR,
 * followed by the cancel and stop buttons.
 */
@Composable
private fun RecvPane(withPerms: (() -> Unit) -> Unit) {
    val pal = LocalPal.current
    val ctx = LocalContext.current
    val offer = Nearby.offer
    if (!Nearby.receiving) {
        // Not receiving yet: explain and offer to start.
        Text(
            T.s(R.string.s_339, "ChibiFiles_\u0420\u044f\u0434\u043e\u043c"),
            color = pal.sub,
            fontSize = 12.sp,
        )
        Button({ withPerms { Nearby.startReceive(ctx) } }, Modifier.fillMaxWidth().testTag("nearbyRecvStart")) { Text(
            T.s(
                R.string.s_340
            )
        ) }
        return
    }
    // Scannable QR + word-code fallback.
    val qr = Nearby.qr
    if (qr == null) {
        // Without a QR payload, the sender has to find this device by name: Nearby.myName if set,
        // otherwise Nearby.deviceName().
        Text(
            T.s(R.string.s_341, Nearby.myName ?: Nearby.deviceName()),
            color = pal.sub,
            fontSize = 12.sp,
            modifier = Modifier.testTag("nearbyMyName"),
        )
    } else {
        // The matrix is rebuilt only when qr changes. If building it throws, matrix is null and
        // the canvas is skipped, while the card still shows its text and word code.
        val matrix = remember(qr) { runCatching { DropQr.matrix(qr, 256) }.getOrNull() }
        val clip = LocalClipboardManager.current
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).padding(10.dp)
                .testTag("nearbyQrCard"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                T.s(R.string.s_342),
                color = pal.text,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            if (matrix != null) {
                // White background on all themes - a dark-on-dark QR is unscannable.
                Canvas(Modifier.size(NearbyUi.QR_DP.dp).background(Color.White).testTag("nearbyQr")) {
                    val n = matrix.size
                    // Cells are square with side width / n; a 600 px canvas and a 25-module matrix
                    // give 24 px cells. The matrix is read row-major, as matrix[y][x].
                    val cell = size.width / n
                    for (y in 0 until n) for (x in 0 until n) if (matrix[y][x]) {
                        // Each dark module is drawn half a pixel oversize so fractional cell sizes
                        // do not leave hairline gaps between neighbouring modules.
                        drawRect(
                            Color.Black,
                            Offset(x * cell, y * cell),
                            GeometrySize(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
            // The word-code fallback, selectable and with a Copy button.
            Nearby.manualCode?.let { code ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SelectionContainer {
                        ManualCodeText(pal, code)
                    }
                    // Copies only the word code; unlike the copy-log button, it posts no
                    // confirmation message.
                    IconButton(
                        onClick = { clip.setText(AnnotatedString(code)) },
                        modifier = Modifier.testTag("nearbyCopyCode"),
                    ) {
                        Icon(
                            Icons.Default.ContentCopy,
                            contentDescription = T.s(R.string.s_343),
                            tint = pal.sub,
                        )
                    }
                }
            }
        }
    }
    // Cancel appears only while a transfer is running; the stop button below is always shown while
    // receiving.
    if (Nearby.progress != null) {
        OutlinedButton(Nearby::cancelReceive, Modifier.fillMaxWidth()) { Text(
            T.s(
                R.string.s_251
            ), color = pal.danger
        ) }
    }
    OutlinedButton(Nearby::stopReceive, Modifier.fillMaxWidth().testTag("nearbyRecvStop")) { 
        Text(
            T.s(
                R.string.s_337
            )
        )
    }
}

/**
 * Shows an incoming offer's sender, file count and total size, plus the code and Accept and Reject
 * buttons that pass true or false to Nearby.answer. A null code shows as empty text.
 */
@Composable
fun DecisionPane(offer: NearbyProto.Offer, code: String?) {
    val pal = LocalPal.current
    Column(
        Modifier.fillMaxSize().padding(16.dp).testTag("nearbyDecision"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            T.s(
                R.string.s_345,
                offer.sender,
                T.p(R.plurals.pl_files, offer.files.size),
                formatSize(offer.total)
            ),
            color = pal.text,
            fontSize = 15.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            T.s(
                R.string.s_346
            ), color = pal.sub, fontSize = 12.sp
        )
        Text(
            code ?: "",
            color = pal.accent,
            fontSize = 34.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.testTag("nearbyCode"),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            Button({ Nearby.answer(true) }, Modifier.weight(1f).testTag("nearbyAccept")) { Text(
                T.s(
                    R.string.s_347
                )
            ) }
            OutlinedButton({ Nearby.answer(false) }, Modifier.weight(1f).testTag("nearbyReject")) { Text(
                T.s(
                    R.string.s_306
                ), color = pal.danger
            ) }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Only the first 20 files are listed; the rest are summed up in one row.
            val shown = offer.files.take(20)
            // Rows are addressed by index into the truncated list, so DecisionEntryLine never sees
            // an index past the twentieth file.
            items(shown.size) { DecisionEntryLine(shown, pal, it) }
            if (offer.files.size > 20) {
                // The summary row appears only when the offer has more than 20 files; with exactly
                // 20, every file is listed and no summary row appears.
                item { DecisionMoreText(offer, pal) }
            }
        }
    }
}
