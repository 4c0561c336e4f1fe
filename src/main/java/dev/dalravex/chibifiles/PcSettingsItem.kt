package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The PC settings card as a list item. */
internal class PcSettingsItem(private val vm: AppVm) { @Composable operator fun invoke(scope: LazyItemScope) {
    // The card reads everything it shows from vm.
    PcSettingsCard(vm)
}}
