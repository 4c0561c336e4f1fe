package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The trash section as a list item, wrapped in a settings card. */
internal class TrashSettingsItem(
    private val pal: Pal,
    private val vm: AppVm,
    private val clearConfirm: MutableState<Boolean>,
) { @Composable operator fun invoke(scope: LazyItemScope) {
    SettingsCard {
        // `this` is the ColumnScope that SettingsCard gives its content. The content object only
        // holds the passed values, so rebuilding it on recomposition loses nothing.
        TrashCardContent(pal, vm, clearConfirm).invoke(this)
    }
}}
