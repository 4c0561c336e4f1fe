package dev.dalravex.chibifiles

import android.Manifest
import android.os.Build
import java.net.InetAddress

/** Pure decisions for the Nearby feature. */
object NearbyRules {
    /** The runtime permission Nearby needs on the given SDK level. */
    fun permissions(sdk: Int = Build.VERSION.SDK_INT): Array<String> =
        if (sdk >= 33) arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * What is refusing Nearby right now, as a sentence the user can act on — or null if Nearby can
     * start. Below Android 13 location has to be on as well.
     */
    fun problem(wifiOn: Boolean, p2pSupported: Boolean, permsOk: Boolean, locationOn: Boolean, sdk: Int = Build.VERSION.SDK_INT): String? = when {
        !p2pSupported -> T.s(R.string.s_355)
        !wifiOn -> T.s(R.string.s_356)
        !permsOk -> if (sdk >= 33) T.s(R.string.s_357)
            else T.s(R.string.s_358)
        sdk < 33 && !locationOn -> T.s(R.string.s_359)
        else -> null
    }

    /** Only IPv4 clients in 192.168.49.0/24 (loopback under the LanIp.loopback setting) may be served. */
    fun allowedClient(a: InetAddress): Boolean {
        if (LanIp.loopback) return a.isLoopbackAddress
        val b = a.address
        return b.size == 4 && b[0].toInt() and 0xFF == 192 && b[1].toInt() and 0xFF == 168 &&
            b[2].toInt() and 0xFF == 49
    }
}
