/*
 * Draws one row of an app list inside a lazy list, showing the app's icon, its label, a version
 * and size line, the package name and, when enabled, the install date. Tapping the row runs a
 * launch action built from the view model and the entry. A trailing button opens a dropdown menu.
 * The menu's expanded flag is one remembered state per row, and the open action, the dismiss
 * action and the menu content all share that same state object. The index passed in picks the
 * entry from the list given to the constructor.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AppsScreenItem(
    private val items: List<AppEntry>,
    private val vm: AppVm,
    private val pal: Pal,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or List.get throws.
        val entry = items[index]
        // The state object is kept as well as delegated so that the menu actions can be handed the
        // object itself. Reading and writing `menu` goes through the same state.
        val menuState = remember { mutableStateOf(false) }
        var menu by menuState
        // The click handler is remembered with vm and entry as keys, so a new one is built only
        // when either of them changes. Clickable comes before padding, so the padded area also
        // responds to taps. The test tag is "app_" followed by the package name.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(vm, entry) { AppsScreenLaunchAction(vm, entry) })
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("app_" + entry.packageName),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppIcon(entry.packageName)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    entry.label,
                    color = pal.text,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // This line is built as versionName, a middle dot, the formatted size, and then
                // the system suffix, which is added only for system apps.
                Text(
                    "${entry.versionName} · ${formatSize(entry.size)}${if (entry.isSystem) T.s(R.string.s6_system_suffix) else ""}",
                    color = pal.sub,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    entry.packageName,
                    color = pal.sub,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The date line appears only when the recent mode is on and the install time is
                // positive. A zero timestamp hides it.
                if (vm.appsRecent && entry.firstInstall > 0) {
                    Text(
                        T.s(R.string.s_277) + AppSort.date(entry.firstInstall),
                        color = pal.accent,
                        fontSize = 12.sp,
                        modifier = Modifier.testTag("installDate")
                    )
                }
            }
            // The dropdown is placed relative to this Box, so it opens at the button's position.
            Box(contentAlignment = Alignment.TopStart) {
                // This is remembered without keys, so the row keeps one toggle instance for as
                // long as its remembered menuState lives.
                val toggle = remember { AppsScreenOpenMenuAction(menuState) }
                IconButton(
                    onClick = toggle
                ) { AppsScreenMoreIcon(pal) }
                val dismiss = remember { AppsScreenDismissMenuAction(menuState) }
                // Because `expanded` reads `menu`, any write to menuState recomposes the dropdown.
                DropdownMenu(expanded = menu, onDismissRequest = dismiss) {
                    AppsScreenAppMenu(vm, entry, menuState)
                }
            }
        }
    }
}
