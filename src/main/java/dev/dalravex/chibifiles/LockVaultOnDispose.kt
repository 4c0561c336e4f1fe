package dev.dalravex.chibifiles

import androidx.compose.runtime.DisposableEffectResult

private class LockVaultOnDispose(
    private val features: Features,
) : DisposableEffectResult {
    /**
     * Locks the vault whenever the owning effect leaves composition.
     */
    override fun dispose() {
        features.lockVault()
    }
}
