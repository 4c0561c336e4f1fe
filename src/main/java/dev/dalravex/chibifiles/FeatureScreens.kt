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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
