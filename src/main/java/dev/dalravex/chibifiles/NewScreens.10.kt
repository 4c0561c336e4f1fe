package dev.dalravex.chibifiles

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URI

// ----------------------------------------------------------------------------- QR

/** Scans a code, shows what it contains and opens a link in it on consent. */
@Composable
fun QrScreen(vm: AppVm) {
    val pal = LocalPal.current
    val context = LocalContext.current
    // This survives activity recreation, but confirmUrl uses plain remember, so a pending open
    // question is dropped on rotation.
    var scanned by rememberSaveable { mutableStateOf<String?>(null) }
    // A decoded link, present while the "open this link?" question is showing.
    var confirmUrl by remember { mutableStateOf<String?>(null) }

    // A cancelled scan gives null contents, so the previously shown result stays on screen.
    val launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult> =
        rememberLauncherForActivityResult(ScanContract()) { result ->
            result.contents?.let { scanned = it }
        }

    Column(Modifier.fillMaxSize().testTag("qr"), Arrangement.Top, Alignment.Start) {
        TopBar(T.s(R.string.s_437), { vm.back() })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            Button(
                onClick = { launchScan(this, launcher, vm) },
                modifier = Modifier.fillMaxWidth().testTag("qrScan"),
            ) { Text(T.s(R.string.s_439)) }

            // The elvis branch runs only when nothing has been scanned yet. The let block ends in
            // a Row call, which returns Unit and is never null.
            scanned?.let { text ->
                Text(
                    text = T.s(R.string.s_442),
                    color = pal.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 16.dp),
                )
                SelectionContainer { QrText(text, pal) }
                Row(Modifier, Arrangement.Start, Alignment.Top) {
                    TextButton(
                        onClick = {
                            copyText(context, "QR", text)
                            vm.setMessage(T.s(R.string.qr_copied))
                        },
                        modifier = Modifier.testTag("qrCopy"),
                    ) { Text(T.s(R.string.s_443)) }
                    // The Open button appears only when QrSafety.openableUrl returns a value. The
                    // dialog receives that returned value, not the raw scanned text.
                    QrSafety.openableUrl(text)?.let { url ->
                        TextButton(
                            onClick = { confirmUrl = url },
                            modifier = Modifier.testTag("qrOpen"),
                        ) { Text(T.s(R.string.s_444)) }
                    }
                }
            } ?: Text(
                text = T.s(R.string.s_441),
                color = pal.sub,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }

    // Decoded content is untrusted: a link is opened only after the user confirms it,
    // and then by another app.
    confirmUrl?.let { url ->
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        // The host is empty when java.net.URI rejects the string or it has no authority. The full
        // url is still shown below it.
        AlertDialog(
            onDismissRequest = { confirmUrl = null },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("qrOpenOk"),
                    onClick = {
                        confirmUrl = null
                        runCatching {
                            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
                            // runCatching turns a missing handler, such as
                            // ActivityNotFoundException, into a message instead of a crash.
                            // confirmUrl is cleared first, so the dialog closes even if the launch
                            // fails.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }.onFailure { vm.setMessage(T.s(R.string.s_447)) }
                    },
                ) { Text(T.s(R.string.s_448)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUrl = null }) { Text(T.s(R.string.dlg_cancel)) }
            },
            title = { Text(T.s(R.string.s_444)) },
            text = {
                Column {
                    // The host gets its own line so the destination stays readable even when the
                    // url is long.
                    Text(T.s(R.string.s_445, host))
                    Text(
                        text = url,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp).testTag("qrUrl"),
                    )
                    Text(
                        text = T.s(R.string.s_446),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            },
        )
    }
}

/** Opens the barcode scanner. */
private fun launchScan(
    scope: ColumnScope,
    launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    vm: AppVm,
) {
    launcher.launch(
        ScanOptions()
            .setPrompt(T.s(R.string.s_440))
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(CaptureActivity::class.java),
    )
}
