/*
 * Runs after removing any existing P2P group. Success and failure both lead to next, which waits
 * 500 ms, then requests a fresh non-persistent group from the given credentials and hands its
 * result to CreateGroupListener.
 */
package dev.dalravex.chibifiles

import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build

/** removeGroup: пауза 500мс, затем createGroup. */
class RemoveGroupListener(
    private val creds: NearbyText.Creds,
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val advertise: () -> Unit,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Nearby.log("recv: removeGroup ok")
        next()
    }

    override fun onFailure(reason: Int) {
        Nearby.log("recv: removeGroup ${NearbyText.reason(reason)} (ignored)")
        next()
    }

    fun next(): Boolean =
        Nearby.main.postDelayed({
            // If receiving was turned off during the delay, nothing is created or advertised.
            if (!Nearby.receiving) return@postDelayed
            // WifiP2pConfig.Builder needs API 29, so older devices skip group creation and only
            // advertise.
            if (Build.VERSION.SDK_INT >= 29) {
                val config = WifiP2pConfig.Builder()
                    .setNetworkName(creds.network)
                    .setPassphrase(creds.pass)
                    .enablePersistentMode(false)
                    .build()
                val listener = CreateGroupListener(manager, channel, creds, advertise)
                manager.createGroup(channel, config, listener)
            } else advertise()
        }, 500)
}
