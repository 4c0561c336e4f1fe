/*
 * Sets the shared openFolder state to the captured top string, following the same pattern as
 * VaultDeleteFolderAction.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal class VaultOpenFolderAction(
    private val top: String,
    private val openFolder: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        openFolder.value = top
    }
}
