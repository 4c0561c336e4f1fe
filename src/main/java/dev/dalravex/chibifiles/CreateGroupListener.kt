/*
 * Reacts to creating a Wi-Fi P2P group as its owner. On success it polls the group info and stores
 * the network name and passphrase as Nearby.myCreds, the QR string and the manual code, then calls
 * advertise. On failure it records an error and still calls advertise.
 */
package dev.dalravex.chibifiles

import android.net.wifi.p2p.WifiP2pManager

/** createGroup: после ок читаем credentials группы (до 10 попыток по 500мс). */
class CreateGroupListener(
    private val manager: WifiP2pManager,
    private val channel: WifiP2pManager.Channel,
    private val creds: NearbyText.Creds,
    private val advertise: () -> Unit,
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Nearby.log("recv: createGroup(Builder) ok")
        fun ask(i: Int) {
            manager.requestGroupInfo(channel) { g ->
                if (g == null && i < 10) {
                    Nearby.main.postDelayed({ ask(i + 1) }, 500)
                    return@requestGroupInfo
                }
                Nearby.log("recv: groupInfo ssid=${g?.networkName} owner=${g?.isGroupOwner} clients=${g?.clientList?.size}")
                val network = if (g?.networkName.isNullOrBlank()) creds.network else g!!.networkName
                @Suppress("DEPRECATION") val pass = if (g?.passphrase.isNullOrBlank()) creds.pass else g!!.passphrase
                Nearby.myCreds = NearbyText.Creds(network, pass)
                Nearby.qr = DropQr.format(Nearby.myCreds!!, NearbyProto.PORT)
                Nearby.manualCode = DropQr.manual(Nearby.myCreds!!)
                advertise()
            }
        }
        ask(0)
    }

    override fun onFailure(r: Int) {
        Nearby.log("recv: createGroup FAIL ${NearbyText.reason(r)} -> CLASSIC only")
        Nearby.error = T.s(R.string.s_364, NearbyText.reason(r))
        advertise()
    }
}
