/*
 * Shows the report toggle and the install id inside a settings column, with a button that copies
 * the id. The toggle reads vm.reportOn and writes through vm.setReport. The id comes from
 * Telemetry.installId and is shown as text, and the button puts that same value on the clipboard
 * and then posts a message through vm.setMessage.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The card body with the report toggle and the install id, which can be
 *  copied to the clipboard. */
internal class InstallIdCardContent(
    private val vm: AppVm,
    private val pal: Pal,
) { @Composable operator fun invoke(scope: ColumnScope) {
    // The switch shows vm.reportOn, so it only changes once setReport updates that state.
    SettingsSwitchRow(
        title = T.s(R.string.s_544),
        subtitle = T.s(R.string.s_545),
        checked = vm.reportOn,
        onChange = { vm.setReport(it) },
        testTag = "reportToggle",
    )
    // Remembered so the id is read only once for the composition.
    val ctx = LocalContext.current
    val installId = remember { Telemetry.installId(ctx) }
    val clip = LocalClipboardManager.current
    Text(
        T.s(R.string.priv_install_id), color = pal.text, fontSize = 14.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
    Text(installId, color = pal.sub, fontSize = 12.sp, modifier = Modifier.testTag("installId"))
    Text(T.s(R.string.priv_install_id_hint), color = pal.sub, fontSize = 12.sp)
    // The click copies the remembered id that is displayed above, and only then shows the
    // confirmation message.
    TextButton(
        onClick = {
            clip.setText(AnnotatedString(installId))
            vm.setMessage(T.s(R.string.priv_install_id_copied))
        },
        modifier = Modifier.testTag("copyInstallId"),
    ) { Text(T.s(R.string.priv_copy_install_id)) }
}}
