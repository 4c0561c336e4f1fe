/*
 * On dispose, always stops the nearby search, and stops receiving only when no send is active.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.DisposableEffectResult

internal class NearbyDisposer : DisposableEffectResult {
    override fun dispose() {
        Nearby.stopSearch()
        if (!Nearby.sending) Nearby.stopReceive()
    }
}
