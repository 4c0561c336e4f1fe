package dev.dalravex.chibifiles

import android.net.wifi.p2p.WifiP2pManager
import java.security.SecureRandom
import java.util.Random

// Pure helpers for Nearby transfers: failure reasons, discovery merge, Wi-Fi Direct
// credential generation/parsing, instance naming and the connect retry plan.
object NearbyText {
    /**
     * Unknown failure codes are passed into the fallback message so the raw number stays visible.
     */
    fun reason(code: Int): String = when (code) {
        WifiP2pManager.ERROR -> T.s(R.string.s_348)
        WifiP2pManager.P2P_UNSUPPORTED -> T.s(R.string.s_349)
        WifiP2pManager.BUSY -> T.s(R.string.s_350)
        WifiP2pManager.NO_SERVICE_REQUESTS -> T.s(R.string.s_351)
        else -> T.s(R.string.s_352, code)
    }

    // Merges DNS-SD services (verified) with the other discovered peers: a DNS-SD entry with
    // a blank name takes the peer's name, else falls back to its key; peers missing from
    // DNS-SD are appended unverified. Each part is sorted by name.
    fun merge(
        dnsSd: Map<String, String>,
        peers: Map<String, String>,
    ): List<NearbyPeer> =
        dnsSd.map { (a, n) ->
            NearbyPeer(a, if (peers[a] != null && n.isBlank()) peers[a]!! else n.ifBlank { a }, true)
        }.sortedBy { it.name } +
            peers.filterKeys { it !in dnsSd }.map {
                // Peers not in DNS-SD with a blank name get a fixed fallback label instead of
                // their key.
                NearbyPeer(it.key, it.value.ifBlank { T.s(R.string.s_353) }, false)
            }.sortedBy { it.name }

    // Wi-Fi Direct group credentials: the network name starts with "DIRECT-" plus two
    // characters, the passphrase is printable ASCII. The alphabet leaves out 0/O/1/I so
    // codes read cleanly out loud.
    const val ALPH = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    data class Creds(
        val network: String,
        val pass: String,
    )

    /**
     * The network name is always 19 characters. The passphrase is 8 symbols from a 32-symbol
     * alphabet, which is 32^8 = 2^40 combinations and the minimum length parseCreds accepts.
     */
    fun newCreds(rnd: SecureRandom = SecureRandom()): Creds =
        Creds(
            "DIRECT-" + (1..2).map { ALPH[rnd.nextInt(ALPH.length)] }.joinToString("") + "-ChibiDrop",
            (1..8).map { ALPH[rnd.nextInt(ALPH.length)] }.joinToString(""),
        )

    // Short, readable instance name for DNS-SD.
    fun instanceName(rnd: Random = Random()): String =
        "ChibiFiles-" + (1..4).map { ALPH[rnd.nextInt(ALPH.length)] }.joinToString("")

    /** A name starting with "ChibiFiles" (any case) marks one of our own instances. */
    fun isOurs(name: String): Boolean = name.startsWith("ChibiFiles", ignoreCase = true)

    fun parseCreds(txt: Map<String, String>): Creds? {
        val n = txt["g"] ?: return null
        val p = txt["p"] ?: return null
        // The name is 9 to 31 characters: "DIRECT-", then two alphanumerics, then up to 22 more.
        if (!Regex("""DIRECT-[A-Za-z0-9]{2}[-A-Za-z0-9_ ]{0,22}""").matches(n)) return null
        // Passphrase must be 8 to 63 printable ASCII characters; space (0x20) is rejected.
        if (p.length !in 8..63 || p.any { it.code !in 0x21..0x7E }) return null
        return Creds(n, p)
    }

    /**
     * An exact address match wins. Otherwise the first peer with the same non-blank name matches,
     * so a blank name never matches.
     */
    fun resolvePeer(
        address: String,
        name: String,
        peers: Map<String, String>,
    ): String? =
        when {
            address in peers -> address
            else -> peers.entries.firstOrNull { it.value.isNotBlank() && it.value == name }?.key
        }

    // Discovery watchdog timings.
    const val SEARCH_TIMEOUT_MS = 30_000L
    const val REDISCOVER_MS = 10_000L

    enum class Mode {
        GROUP,
        CLASSIC,
    }

    // Retry ladder of (mode, delay in ms): group joins first when credentials exist,
    // then classic joins.
    fun plan(hasCreds: Boolean): List<Pair<Mode, Long>> =
        buildList {
            // With credentials this gives five attempts and 7000 ms of delays; without them, three
            // attempts and 5000 ms.
            if (hasCreds) {
                add(Mode.GROUP to 500L)
                add(Mode.GROUP to 1500L)
            }
            add(Mode.CLASSIC to 500L)
            add(Mode.CLASSIC to 1500L)
            add(Mode.CLASSIC to 3000L)
        }

    val TIMEOUT_HINT: String
        get() = T.s(R.string.s_354)
}
