package dev.dalravex.chibifiles

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

/**
 * ChibiDrop QR bootstrap. One QR carries what a receiver needs to join the
 * sender's group.
 * Payload:  CHIBIDROP1;S:<group-ssid>;P:<psk>;O:<port>;
 *   • S+P  → the group to join
 *   • GO is always 192.168.49.1
 *   • O    → the sender's port
 */
object DropQr {
    private const val PREFIX = "CHIBIDROP1"
    val GO_ADDR get() = if (LanIp.loopback) "127.0.0.1" else "192.168.49.1"

    /**
     * Values go in unescaped. parse splits on ';' and keeps everything after the first ':', so a
     * value may contain ':' but not ';'.
     */
    fun format(c: NearbyText.Creds, port: Int): String = "$PREFIX;S:${c.network};P:${c.pass};O:$port;"

    /** @return Creds to join, or null if it's not a valid ChibiDrop bootstrap. */
    fun parse(text: String): NearbyText.Creds? {
        if (!text.startsWith("$PREFIX;")) return null
        // Fields without ':' are dropped, a repeated key keeps its last value, and O is not read
        // here.
        val f = text.removePrefix("$PREFIX;").split(';').filter { it.contains(':') }
            .associate { it.substringBefore(':') to it.substringAfter(':') }
        // A missing S or P becomes an empty string, leaving parseCreds to accept or reject it.
        return NearbyText.parseCreds(mapOf("g" to (f["S"] ?: ""), "p" to (f["P"] ?: "")))
    }

    // ── Manual fallback ────────────────────────────────────────────────────────
    // An 8-char PSK + 2-char SSID suffix = 10 chars from a no-confusables
    // alphabet, so a receiver who can't scan the QR can type the code instead.
    private const val CODE_ALPHA = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no 0/O/1/I
    /**
     * Two SSID chars plus an eight-char PSK, shown as XY-ABCD-EFGH.
     */
    private const val CODE_CHARS = 10

    /** Typeable code for [c], or null if its SSID or PSK doesn't fit the manual format. */
    fun manual(c: NearbyText.Creds): String? {
        // The SSID must match in full, so a name with any other prefix or suffix gets no code.
        Regex("DIRECT-([$CODE_ALPHA]{2})-ChibiDrop").matchEntire(c.network) ?: return null
        if (c.pass.length != CODE_CHARS - 2 || c.pass.any { it !in CODE_ALPHA }) return null
        return "${Regex("DIRECT-([$CODE_ALPHA]{2})-ChibiDrop").matchEntire(c.network)!!.groupValues[1]}-${c.pass.substring(0,4)}-${c.pass.substring(4)}"
    }

    /** Parse a typed code (hyphens/whitespace/case ignored) → Creds, or null. */
    fun fromManual(code: String): NearbyText.Creds? {
        // Keeping only letters and digits drops hyphens and spaces, so "xy-abcd-efgh" reads as
        // XYABCDEFGH.
        val s = code.uppercase().filter { it.isLetterOrDigit() }
        if (s.length != CODE_CHARS || s.any { it !in CODE_ALPHA }) return null
        // The first two chars rebuild the SSID and the remaining eight are the PSK.
        return NearbyText.Creds("DIRECT-${s.substring(0, 2)}-ChibiDrop", s.substring(2))
    }

    /** Render [text] to an NxN module matrix (true = dark). */
    @Throws(WriterException::class)
    fun matrix(text: String, size: Int = 512): Array<BooleanArray> {
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        // BitMatrix is read as (x, y), while the result is row-major [y][x]. MARGIN 1 keeps a
        // one-module quiet zone.
        return Array(m.height) { y -> BooleanArray(m.width) { x -> m[x, y] } }
    }
}
