/*
 * Computes SHA-256 digests of byte arrays or streamed files as lowercase hex, and compares two
 * digest strings.
 */
package dev.dalravex.chibifiles

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** SHA-256 hashing and hex digest comparison. */
object Hash {
    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest gives 64 characters.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    fun sha256(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { s ->
            val buf = ByteArray(65536)
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return hex(md.digest())
    }

    /** Accept only a well-formed 64-hex digest; refuse anything else silently. */
    fun isHex64(s: String?): Boolean =
        s != null && s.trim().matches(Regex("^[0-9a-fA-F]{64}$"))

    /**
     * Both inputs must pass isHex64; they are then compared trimmed and ignoring case, so " AB…"
     * equals "ab…".
     */
    fun matches(a: String?, b: String?): Boolean =
        a != null && b != null && isHex64(a) && isHex64(b) && a.trim().equals(b.trim(), ignoreCase = true)
}
