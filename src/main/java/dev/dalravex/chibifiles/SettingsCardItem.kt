/*
 * Builds the settings list's card items. The appearance card has three theme chips and two
 * view-mode chips. The browsing card wraps SettingsCardContent. The about card shows a fixed
 * version label and UpdateCard. Each chip counts as selected only while the matching AppVm value
 * equals its own mode. A click calls the matching apply method, so the chip's state follows the
 * view model rather than any local state.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The settings card with the theme-mode and view-mode choices.
internal class SettingsCardItem(private val pal: Pal, private val vm: AppVm) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsCard {
            Text(T.s(R.string.s_526), color = pal.text, fontSize = 15.sp)
            Text(T.s(R.string.s_527), color = pal.sub, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()) {
                // The order of this list sets the chip order from left to right. The test tag
                // comes from the enum name, for example theme_DARK.
                listOf(ThemeMode.SYSTEM to T.s(R.string.s_528), ThemeMode.LIGHT to T.s(R.string.s_529),
                    ThemeMode.DARK to T.s(R.string.s_530)).forEach { (m, label) ->
                    val selected = vm.themeMode == m
                    FilterChip(selected = selected, onClick = { vm.applyTheme(m) },
                        label = { Text(label, fontSize = 12.sp, softWrap = false, maxLines = 1) },
                        modifier = Modifier.weight(1f).testTag("theme_${m.name}"),
                    )
                }
            }
            HorizontalDivider(color = pal.sep, modifier = Modifier.padding(vertical = 12.dp))
            Text(T.s(R.string.s_531), color = pal.text, fontSize = 15.sp)
            Text(T.s(R.string.s_532), color = pal.sub, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // Unlike the theme row, these two chips have no weight, so they keep their natural
            // width.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                FilterChip(selected = vm.viewMode == ViewMode.LIST, onClick = { vm.applyViewMode(ViewMode.LIST) },
                    label = { Text(T.s(R.string.s_533)) }, modifier = Modifier.testTag("view_list"))
                FilterChip(selected = vm.viewMode == ViewMode.GRID, onClick = { vm.applyViewMode(ViewMode.GRID) },
                    label = { Text(T.s(R.string.s_534)) }, modifier = Modifier.testTag("view_grid"))
            }
        }
    }
}

/**
 * Puts the shared SettingsCardContent inside the standard card frame, so it can be used as a
 * lazy-list item.
 */
@Composable
internal fun LazyItemScope.BrowsingCardItem(vm: AppVm, pal: Pal) {
    SettingsCard { SettingsCardContent(vm, pal) }
}

/** 앱 정보 카드 — 버전+업데이트(UpdateCard) */
@Composable
internal fun LazyItemScope.AboutCardItem(pal: Pal) = SettingsCard {
    // The version text is this literal string, so it changes only when the string is edited. Tests
    // find it by the appVersion tag.
    Text("ChibiFiles 1.6.6", color = pal.text, fontSize = 16.sp, modifier = Modifier.testTag("appVersion"))
    Text(T.s(R.string.s_546), color = pal.sub, fontSize = 13.sp)
    UpdateCard()
}
