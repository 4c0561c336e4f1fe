/*
 * Closes a menu by setting its shared state to false.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal class AppsScreenDismissMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
