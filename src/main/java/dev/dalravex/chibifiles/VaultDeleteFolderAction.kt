/*
 * Sets the shared delFolder state to the captured top string each time it is invoked.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal class VaultDeleteFolderAction(
    private val top: String,
    private val delFolder: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        delFolder.value = top
    }
}
