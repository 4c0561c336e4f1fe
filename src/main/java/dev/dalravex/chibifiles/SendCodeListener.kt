/*
 * Handles the first way of joining by code, a P2P connect. A failure switches straight to
 * Nearby.viaSpecifier. A success gives the group 20 seconds to start the send, after which the
 * connect is cancelled and the same fallback runs.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.net.wifi.p2p.WifiP2pManager

/** A по коду: после ок ждём группу 20с, иначе B. */
class SendCodeListener(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val context: Context,
    private val creds: NearbyText.Creds,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Nearby.log("qr A: p2p connect(Builder) ok, waiting group")
        Nearby.main.postDelayed({
            if (Nearby.sending && !Nearby.sendStarted) {
                Nearby.log("qr A: no group in 20s -> B")
                manager.cancelConnect(channel, null)
                Nearby.viaSpecifier(context, creds)
            }
        }, 20000)
    }

    override fun onFailure(r: Int) {
        Nearby.log("qr A: p2p connect FAIL ${NearbyText.reason(r)} -> B")
        Nearby.viaSpecifier(context, creds)
    }
}
