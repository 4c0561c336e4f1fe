package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The report and install-id section as a list item, wrapped in a settings card. */
internal class InstallIdItem(
    private val vm: AppVm,
    private val pal: Pal,
) { @Composable operator fun invoke(scope: LazyItemScope) {
    SettingsCard {
        // Passes the card's ColumnScope on as `this`. The content object holds no state of its
        // own.
        InstallIdCardContent(vm, pal).invoke(this)
    }
}}
