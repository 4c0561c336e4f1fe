/*
 * Zero-argument callback that writes its captured entry into the shared MutableState when invoked.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal class DeleteVaultEntryAction(
    private val entry: VaultEntry,
    private val entryState: MutableState<VaultEntry?>,
) : () -> Unit {
    override fun invoke() {
        entryState.value = entry
    }
}
