package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The trash card body: the keep-days chips and the clear-trash action.
 *  Setting [clearConfirm] asks the caller to confirm clearing the trash. */
// ColumnScope is the receiver slot SettingsCard expects for its trailing content.
internal class SettingsCardContent(
    private val pal: Pal,
    private val vm: AppVm,
    private val clearConfirm: MutableState<Boolean>,
) { @Composable operator fun invoke(scope: ColumnScope) {
    Text(T.s(R.string.s_539), color = pal.text, fontSize = 15.sp)
    // How long items stay in the trash.
    Text(
        T.p(R.plurals.pl_trash_days, vm.trashDays),
        color = pal.sub,
        fontSize = 12.sp,
    )
    Spacer(Modifier.height(8.dp))
    // Each chip gets weight(1f), so the four split the width equally. maxLines = 2 lets a long
    // label wrap instead of widening its chip, and Top alignment keeps wrapped chips lined up at
    // the top.
    Row(
        Modifier.fillMaxWidth().testTag("trashDaysRow"),
        verticalAlignment = Alignment.Top,
        // Fixed gap for the equal-weight chip row.
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The four keep-day choices. A chip shows selected only when vm.trashDays equals its
        // value, so any other stored value leaves every chip unselected.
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
    // Only raises the confirm flag. The trash is not cleared here.
    TextButton(
        onClick = { clearConfirm.value = true },
        modifier = Modifier.testTag("clearTrash"),
    ) { Text(T.s(R.string.settings_clear_trash), color = pal.danger) }
}}
