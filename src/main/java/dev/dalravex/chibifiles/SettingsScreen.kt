/*
 * Builds the settings screen as a lazy column of cards, and defines the card and switch-row
 * building blocks those cards use. The confirmation for clearing the trash belongs to the screen:
 * the trash card only gets the clearConfirm flag, and the dialog is drawn here, outside the list.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Settings: the appearance, browsing, trash, PC, privacy and about cards. */
@Composable
fun SettingsScreen(vm: AppVm) {
    val pal = LocalPal.current
    // Remembered in the screen rather than inside a list item, so the dialog state does not depend
    // on the trash card staying composed while the list scrolls.
    val clearConfirm = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(pal.bg)) {
        TopBar(T.s(R.string.home_settings), { vm.back() })
        LazyColumn(Modifier.fillMaxSize().testTag("settingsList"), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The cards appear in this fixed order, each as a single item, so a whole card scrolls
            // as one unit.
            item { SettingsCardItem(pal, vm)(this) }
            item { BrowsingCardItem(vm, pal) }
            item { TrashSettingsItem(pal, vm, clearConfirm)(this) }
            item { PcSettingsItem(vm)(this) }
            item { InstallIdItem(vm, pal)(this) }
            item { AboutCardItem(pal) }
        }
    }
    if (clearConfirm.value) AlertDialog(
        onDismissRequest = { clearConfirm.value = false },
        title = { Text(T.s(R.string.settings_clear_trash_q)) },
        text = { Text(T.s(R.string.settings_clear_trash_text)) },
        confirmButton = {
            TextButton({
                // The dialog closes at once, before the clearing starts.
                clearConfirm.value = false
                // Launched on the view model's scope, not one tied to this composition. The
                // message is posted only after clearTrashAll returns.
                vm.scope.launch { clearTrashAll(vm); vm.setMessage(T.s(R.string.settings_trash_cleared)) }
            }, Modifier.testTag("clearTrashConfirm")) { SettingsDangerLabel(pal) }
        },
        dismissButton = { TextButton({ clearConfirm.value = false }) { Text(T.s(R.string.s_013)) } },
    )
}

/** A settings card: a rounded column on the card colour. */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    val pal = LocalPal.current
    // Clip comes before background so the colour is rounded, and padding comes last so it insets
    // the content inside the coloured area.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).padding(12.dp), content = content)
}

/** A title and subtitle with a switch at the end. */
@Composable
fun SettingsSwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit, testTag: String) {
    val pal = LocalPal.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The text column takes all the leftover width, which pushes the switch to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, color = pal.text, fontSize = 15.sp)
            Text(subtitle, color = pal.sub, fontSize = 12.sp)
        }
        Switch(checked, onChange, Modifier.testTag(testTag))
    }
}
