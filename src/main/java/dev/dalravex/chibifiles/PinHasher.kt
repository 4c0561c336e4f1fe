/*
 * Hashes PINs with PBKDF2-HMAC-SHA256 and a per-record random 16-byte salt; verify re-derives with
 * the same salt and iteration count and compares bytes in constant time.
 */
package dev.dalravex.chibifiles

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Pure PIN hashing: per-record salt + constant-time compare. */
object PinHasher {
    const val ITER = 120_000
    const val MIN_NEW = 6        // new PINs must be 6–12 digits
    /**
     * Accepts 4–12 digits, wider than validNew, so a 5-digit PIN still verifies.
     */
    fun valid(pin: String) = pin.length in 4..12 && pin.all(Char::isDigit)
    fun validNew(pin: String) = pin.length in MIN_NEW..12 && pin.all(Char::isDigit)

    fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    fun hash(pin: String, salt: ByteArray, iter: Int = ITER): ByteArray {
        require(pin.isNotEmpty()) { "empty PIN" }
        // A 256-bit key length gives a 32-byte hash; finally wipes the spec's PIN copy even if
        // derivation throws.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iter, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally { spec.clearPassword() }
    }

    fun verify(pin: String, salt: ByteArray, expected: ByteArray,
               iter: Int = ITER): Boolean =
        valid(pin) && MessageDigest.isEqual(hash(pin, salt, iter), expected)
}
