/*
 * Chooses the IPv4 address and prefix length that the app serves and dials on, and tests whether a
 * client lies in that subnet. pickLan reads the active network from ConnectivityManager and hands
 * its transports and link addresses to choose. Each failure comes back as Pick.No with a localized
 * reason rather than an exception. The loopback flag, seeded from a system property and writable
 * at runtime, bypasses the network lookup entirely. inSubnet compares addresses as masked 32-bit
 * values.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

object LanIp {
    data class Lan(val addr: InetAddress, val prefix: Int)

    /** Setting: serve and dial this machine's loopback instead of the LAN / Wi-Fi Direct addresses. */
    @Volatile var loopback = System.getProperty("chibifiles.loopback") == "true"

    sealed class Pick {
        data class Ok(val lan: Lan) : Pick()
        data class No(val why: String) : Pick()
    }

    fun isPrivate(a: InetAddress): Boolean =
        a is Inet4Address && (a.isSiteLocalAddress || isCgnat(a))

    // 100.64.0.0/10 carrier-grade NAT range
    private fun isCgnat(a: InetAddress): Boolean {
        val b = a.address
        // Matches a first octet of 100 and a second octet whose top two bits are 01, so 100.64
        // through 100.127; for example, 100.100 gives 100 and 0xC0 = 64.
        return (b[0].toInt() and 0xFF) == 100 && (b[1].toInt() and 0xC0) == 64
    }

    fun pickLan(ctx: Context): Pick {
        // Prefix 8 makes inSubnet accept any 127.x.x.x client.
        if (loopback) return Pick.Ok(Lan(InetAddress.getLoopbackAddress(), 8))
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
            ?: return Pick.No(T.s(R.string.s_217))
        val active = cm.activeNetwork ?: return Pick.No(T.s(R.string.s_218))
        val caps = cm.getNetworkCapabilities(active) ?: return Pick.No(T.s(R.string.s_219))
        val wifiOrEth = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        val addrs = cm.getLinkProperties(active)?.linkAddresses
            ?.map { it.address to it.prefixLength }.orEmpty()
        return choose(wifiOrEth, addrs)
    }

    fun choose(
        isWifiOrEth: Boolean,
        addrs: List<Pair<InetAddress, Int>>,
    ): Pick {
        // Only site-local IPv4 is taken here, so a CGNAT address that isPrivate accepts is never
        // picked.
        if (!isWifiOrEth) return Pick.No(T.s(R.string.s_220))
        val (a, prefix) = addrs
            .firstOrNull { (it.first as? Inet4Address)?.isSiteLocalAddress == true }
            ?: return Pick.No(T.s(R.string.s_221))
        // The prefix is clamped to 8..32, so a reported /0 becomes /8.
        return Pick.Ok(Lan(a, prefix.coerceIn(8, 32)))
    }

    fun inSubnet(client: InetAddress, base: InetAddress, prefix: Int): Boolean {
        if (client !is Inet4Address || base !is Inet4Address) return false
        // For prefix 24 the mask is 0xFFFFFF00; prefix 0 gives mask 0, so any two IPv4 addresses
        // match.
        val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        return (client.bits() and mask) == (base.bits() and mask)
    }

    /**
     * Packs the bytes big-endian; masking each byte with 0xFF stops sign extension of values above
     * 127.
     */
    private fun InetAddress.bits(): Long =
        address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

    @Deprecated("use pickLan")
    fun wifiAddress(): InetAddress? = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni -> ni.inetAddresses.toList().map { ni.name to it } }
            .firstOrNull { (name, a) ->
                a is Inet4Address && a.isSiteLocalAddress &&
                (name.startsWith("wlan") || name.startsWith("swlan")) }
            ?.second
    }.getOrNull()
}
