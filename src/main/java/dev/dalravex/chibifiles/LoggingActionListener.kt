/*
 * Generic P2P action listener. Success is logged and runs ok. Failure is logged and stored in
 * Nearby.error, except a BUSY result from discoverPeers, which is only logged.
 */
package dev.dalravex.chibifiles

import android.net.wifi.p2p.WifiP2pManager

/** Логирует результат p2p-вызова; при ошибке выставляет Nearby.error. */
class LoggingActionListener(
    private val what: String,
    private val ok: () -> Unit,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Nearby.log("$what: ok")
        ok()
    }

    override fun onFailure(reason: Int) {
        Nearby.log("$what: FAIL ${NearbyText.reason(reason)}")
        if (!(reason == WifiP2pManager.BUSY && what == "discoverPeers")) {
            Nearby.error = "$what: ${NearbyText.reason(reason)}"
        }
    }
}
