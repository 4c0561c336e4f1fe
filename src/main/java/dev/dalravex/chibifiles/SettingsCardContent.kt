/*
 * Builds settings card bodies from AppVm state: two switch rows and a sort picker, then in
 * TrashCardContent the trash retention chips and a clear-trash button. Every control reads its
 * current value from vm and sends changes back only through vm's apply methods, so the UI redraws
 * from vm instead of keeping local state. TrashCardContent clears nothing itself; it only sets the
 * shared clearConfirm flag, which leaves the confirmation and the clearing to whoever holds that
 * state.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign

@Composable
fun ColumnScope.SettingsCardContent(vm: AppVm, pal: Pal) {
    // ── Hidden files switch ───────────────────────────────────────────────
    SettingsSwitchRow(
        T.s(R.string.s_535),
        T.s(R.string.s_536),
        vm.showHidden,
        { vm.applyShowHidden(it) },
        "hiddenSwitch"
    )

    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = pal.sep)

    // ── Tap menu switch ───────────────────────────────────────────────────
    SettingsSwitchRow(
        T.s(R.string.tap_menu_title),
        T.s(R.string.tap_menu_desc),
        vm.tapMenu,
        { vm.applyTapMenu(it) },
        "tapMenuSwitch"
    )

    HorizontalDivider(Modifier.padding(vertical = 8.dp), color = pal.sep)

    // ── Sort picker ───────────────────────────────────────────────────────
    Text(T.s(R.string.s_537), color = pal.text, fontSize = 15.sp)
    Text(T.s(R.string.s_538), color = pal.sub, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
    // A chip is selected when its SortBy equals vm.sortBy, so one chip is highlighted whenever
    // vm.sortBy is one of these four values.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) splits the row width equally among the four chips, and labelText keeps each
        // label to one 11 sp line, so narrow chips cut the label short instead of growing taller.
        listOf(
            SortBy.NAME  to T.s(R.string.s_406),
            SortBy.DATE  to T.s(R.string.s_283),
            SortBy.SIZE  to T.s(R.string.s_410),
            SortBy.TYPE  to T.s(R.string.s_408)
        ).forEach { (by, label) ->
            FilterChip(
                modifier = Modifier.weight(1f),
                selected = vm.sortBy == by,
                onClick  = { vm.applySortBy(by) },
                label    = { labelText(label) }
            )
        }
    }
}

/** The trash card body: the keep-days chips and the clear-trash action.
 *  Setting [clearConfirm] asks the caller to confirm clearing the trash. */
// ColumnScope is the receiver slot SettingsCard expects for its trailing content.
internal class TrashCardContent(
    private val pal: Pal,
    private val vm: AppVm,
    private val clearConfirm: MutableState<Boolean>,
) { @Composable operator fun invoke(scope: ColumnScope) {
    // The subtitle reads vm.trashDays and so follows the chip selection below it.
    Text(T.s(R.string.s_539), color = pal.text, fontSize = 15.sp)
    // How long items stay in the trash.
    Text(
        T.p(R.plurals.pl_trash_days, vm.trashDays),
        color = pal.sub,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth().testTag("trashDaysRow"),
        verticalAlignment = Alignment.Top,
        // Fixed gap for the equal-weight chip row.
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // These are the only retention choices offered, so if vm.trashDays holds another value no
        // chip is selected. Each chip's test tag comes from its value, for example trashDays_30,
        // and its label may use two lines.
        listOf(7, 14, 30, 60).forEach { n ->
            FilterChip(
                selected = vm.trashDays == n,
                onClick = { vm.applyTrashDays(n) },
                modifier = Modifier.weight(1f).testTag("trashDays_$n"),
                label = {
                    Text(T.p(R.plurals.pl_trash_days, n), maxLines = 2, textAlign = TextAlign.Center)
                },
            )
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 12.dp), color = pal.sep)
    // Repeated taps only set the flag to true again, so they change nothing while a confirmation
    // is already pending.
    TextButton(
        onClick = { clearConfirm.value = true },
        modifier = Modifier.testTag("clearTrash"),
    ) { Text(T.s(R.string.settings_clear_trash), color = pal.danger) }
}}
