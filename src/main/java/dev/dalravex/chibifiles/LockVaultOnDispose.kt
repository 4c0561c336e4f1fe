/*
 * Compose effect cleanup that locks the vault through Features when the effect is disposed.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.DisposableEffectResult

internal class LockVaultOnDispose(
    private val features: Features,
) : DisposableEffectResult {
    override fun dispose() {
        features.lockVault()
    }
}
