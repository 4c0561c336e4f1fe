/*
 * Passes each theme mode that a flow emits into the view model's setter.
 */
package dev.dalravex.chibifiles

import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(private val vm: AppVm) : FlowCollector<ThemeMode> {
    override suspend fun emit(value: ThemeMode) = vm.setThemeMode(value)
}
