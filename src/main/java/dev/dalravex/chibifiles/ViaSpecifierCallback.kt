/*
 * Network callback for the fallback path that joins a network by its credentials. When the network
 * comes up, it starts one send session whose socket is opened through that network. If the network
 * never comes up, it clears the sending flags and reports an error.
 */
package dev.dalravex.chibifiles

import android.net.ConnectivityManager
import android.net.Network

import java.net.InetSocketAddress
import java.net.Socket

class ViaSpecifierCallback(
    private val creds: NearbyText.Creds,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Nearby.log("qr B: network available")
        if (Nearby.sendStarted) return
        Nearby.sendStarted = true
        Nearby.connecting = false
        Nearby.startSendSession(false, null) {
            var last: Throwable? = null
            // до 10 попыток подключения с паузой 700мс
            repeat(10) {
                // Each try has a 3 s connect timeout plus a 700 ms pause on failure. Ten failures
                // therefore take up to about 37 s before the exception reports the last error
                // type.
                try {
                    val s = network.socketFactory.createSocket()
                    s.connect(InetSocketAddress(DropQr.GO_ADDR, NearbyProto.PORT), 3000)
                    return@startSendSession s
                } catch (t: Throwable) {
                    last = t
                    Thread.sleep(700)
                }
            }
            throw IllegalStateException(T.s(R.string.s_384, creds.network, last?.javaClass?.simpleName))
        }
    }

    override fun onUnavailable() {
        Nearby.log("qr B: unavailable")
        if (!Nearby.sendStarted) {
            Nearby.sending = false
            Nearby.connecting = false
            Nearby.error = T.s(R.string.s_385, creds.network)
        }
    }
}
