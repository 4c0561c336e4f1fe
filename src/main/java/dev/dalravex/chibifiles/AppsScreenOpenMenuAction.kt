/*
 * Opens a menu by setting its shared state to true.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal class AppsScreenOpenMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
