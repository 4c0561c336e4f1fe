package dev.dalravex.chibifiles

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import java.io.File

/** Copy text to the clipboard. */
private fun copyText(ctx: Context, label: String, s: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, s))
}

@Composable
fun ArchiveDialogs(vm: AppVm) {
    val feat = vm.feat
    // Only the selected paths are used here; the second component is ignored.
    feat.zipAsk?.let { (paths, _) ->
        var pw by remember { mutableStateOf("") }
        // Both fields are remembered without keys, so they survive recomposition while zipAsk
        // stays non-null and start blank again once the dialog leaves composition.
        var pw2 by remember { mutableStateOf("") }
        // Blank means no password; a non-blank password must be entered twice and match.
        val okEnabled = pw.isEmpty() || pw == pw2
        // Confirm passes null rather than an empty string when no password was typed. Both
        // dismissal paths clear zipAsk, which removes the dialog.
        AlertDialog(onDismissRequest = { feat.zipAsk = null },
            title = { Text(T.s(R.string.zip_title)) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The message is formatted with the number of selected paths.
                    Text(T.s(R.string.s_391, paths.size), fontSize = 13.sp)
                    OutlinedTextField(pw, { pw = it }, label = { Text(T.s(R.string.zip_password)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("zipPw"))
                    // The repeat field appears only after a password is typed, and shows an error
                    // only once it holds a mismatching value.
                    if (pw.isNotEmpty()) OutlinedTextField(pw2, { pw2 = it }, label = { Text(T.s(R.string.zip_password2)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        isError = pw2.isNotEmpty() && pw2 != pw,
                        modifier = Modifier.fillMaxWidth().testTag("zipPw2"))
                }
            },
            confirmButton = { TextButton(onClick = { feat.zipDo(pw.takeIf { it.isNotEmpty() }) }, enabled = okEnabled, modifier = Modifier.testTag("zipOk")) { Text(T.s(R.string.zip_ok)) } },
            dismissButton = { TextButton(onClick = { feat.zipAsk = null }) { Text(T.s(R.string.btn_cancel)) } })
    }
    feat.extractAsk?.let { (zipPath, prompted) ->
        var pw by remember(zipPath, prompted) { mutableStateOf("") }
        AlertDialog(onDismissRequest = { feat.extractAsk = null },
            title = { Text(if (prompted) T.s(R.string.s_065) else T.s(R.string.s_395)) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Only the file name is shown, not its directory.
                    Text(File(zipPath).name, fontSize = 13.sp)
                    OutlinedTextField(pw, { pw = it }, label = { Text(T.s(R.string.s_394)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("unzipPw"))
                }
            },
            confirmButton = { TextButton(onClick = { feat.unzip(zipPath, pw) }, enabled = pw.isNotEmpty(), modifier = Modifier.testTag("unzipPwOk")) { Text(T.s(R.string.s_395)) } },
            dismissButton = { TextButton(onClick = { feat.extractAsk = null }) { Text(T.s(R.string.btn_cancel)) } })
    }
}
