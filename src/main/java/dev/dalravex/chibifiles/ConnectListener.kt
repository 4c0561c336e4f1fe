/*
 * Handles the result of a Wi-Fi P2P connect request. A failure passes its reason straight to fail.
 * A success updates the status and starts a 25-second timer that cancels the connect and calls
 * fail(-1) if no send has begun by then.
 */
package dev.dalravex.chibifiles

import android.net.wifi.p2p.WifiP2pManager

/** connect: после ок ждём группу 25с, иначе отменяем и зовём fail(-1). */
class ConnectListener(
    private val mode: NearbyText.Mode,
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val fail: (Int) -> Boolean,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Nearby.log("connect#${Nearby.attempt} $mode: ok, waiting group")
        Nearby.status = T.s(R.string.s_375, if (mode == NearbyText.Mode.GROUP) T.s(R.string.s6_group) else T.s(R.string.s6_conn_request))
        // The attempt is captured now, so the timer acts only if Nearby.attempt still holds this
        // value when it fires and stays silent otherwise.
        val attempt = Nearby.attempt
        Nearby.main.postDelayed({
            if (Nearby.sending && !Nearby.sendStarted && Nearby.attempt == attempt) {
                Nearby.log("connect#$attempt: no group in 25s")
                manager.cancelConnect(channel, null)
                fail(-1)
            }
        }, 25_000)
    }

    override fun onFailure(reason: Int) {
        fail(reason)
    }
}
