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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow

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

@Composable fun PcSettingsCard(vm: AppVm) {
    val f = vm.feat; val pal = LocalPal.current
    // The fields are seeded once from f.pc and then held as local drafts. A later change to f.pc
    // does not reset them while this card stays composed.
    var host by remember { mutableStateOf(f.pc.host) }; var port by remember { mutableStateOf(f.pc.port.toString()) }
    var token by remember { mutableStateOf(f.pc.token) }; var folder by remember { mutableStateOf(f.pc.folder) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).padding(12.dp).testTag("pcSettings")) {
        Text(T.s(R.string.s_018), color = pal.text, fontSize = 15.sp)
        Text(T.s(R.string.s_149),
            color = pal.sub, fontSize = 12.sp)
        Text(T.s(R.string.s_150),
            color = pal.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        // Итоговый путь сохранения: одна строка, не влезающий по ширине хвост обрезается многоточием.
        val pathPreview = "…\\ChibiFiles_Входящие\\" +
            (if (folder.isBlank()) "" else folder + "\\") + T.s(R.string.s_152)
        // Rebuilt from the draft folder on each edit, before anything is saved. A blank folder
        // drops its segment, so "Docs" shows …\ChibiFiles_Входящие\Docs\ followed by the s_152
        // text.
        Text(pathPreview, color = pal.sub, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().testTag("pcPath"))
        OutlinedTextField(host, { host = it }, label = { Text(T.s(R.string.s_151)) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("pcHost"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Drops every non-digit, then keeps at most 5 characters, so pasting "80a81" gives
            // "8081". The field can still be empty.
            OutlinedTextField(port, { port = it.filter(Char::isDigit).take(5) },
                label = { Text(T.s(R.string.s_153)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.width(110.dp).testTag("pcPort"))
            OutlinedTextField(folder, { folder = it }, label = { Text(T.s(R.string.s_154)) }, singleLine = true,
                modifier = Modifier.weight(1f).testTag("pcFolder"))
        }
        OutlinedTextField(token, { token = it }, label = { Text(T.s(R.string.s_155)) },
            visualTransformation = PasswordVisualTransformation(), singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("pcToken"))
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Passes the current drafts, with port still a string, so f.pc only changes through
            // this call.
            Button({ savePcSettings(f, host, port, token, folder) }, modifier = Modifier.testTag("pcSave")) { Text(T.s(R.string.s_156)) }
            // Gets the same unsaved drafts as Save, not the values stored in f.pc.
            OutlinedButton({ savePcAndTest(f, host, port, token, folder) }, modifier = Modifier.testTag("pcTest")) { Text(T.s(R.string.s_157)) }
            // Only raises the flag. Whatever shows the help reads it elsewhere.
            TextButton({ f.pcSetupHelp = true }) { Text(T.s(R.string.s_158)) }
        }
    }
}

private fun setPcHost(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPcPort(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPcUser(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPcKey(state: MutableState<String>, value: String) {
    state.value = value
}

// The card passes its drafts as strings; the fields are named, so token and folder land in their own fields.
private fun pcConfigOf(host: String, port: String, token: String, folder: String): PcConfig =
    PcConfig(
        host = host.trim(),
        port = port.trim().toIntOrNull() ?: 8799,
        token = token.trim(),
        folder = folder.trim(),
    )

private fun savePcSettings(features: Features, host: String, port: String, token: String, folder: String) {
    features.savePc(pcConfigOf(host, port, token, folder))
}

private fun savePcAndTest(features: Features, host: String, port: String, token: String, folder: String) {
    // Saving comes before the test, so the test runs only after the fields as currently typed have
    // been stored.
    features.savePc(pcConfigOf(host, port, token, folder))
    features.testPc()
}
