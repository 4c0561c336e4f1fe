package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Puts the settings content inside SettingsCard so it can be used as a lazy list item.
 */
@Composable
private fun LazyItemScope.SettingsCardItem(vm: AppVm, pal: Pal) {
    SettingsCard { SettingsCardContent(vm, pal) }
}
