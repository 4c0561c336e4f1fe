package dev.dalravex.chibifiles

import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Streaming AES/GCM cipher.
 *
 * Format: `[12-byte IV][AES/GCM ciphertext + 16-byte tag]`, as written by
 * [encrypt]. GCM provides the authentication — a flipped bit anywhere fails
 * the final tag check rather than producing silently corrupted plaintext.
 */
object GcmCrypto {
    /** Encrypt [input] to [out] under [key]. */
    fun encrypt(key: SecretKey, input: InputStream, out: OutputStream) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No parameters are passed, so the provider picks a fresh IV. It is written first so
        // decrypt can read it back.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        out.write(cipher.iv)
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf); if (n < 0) break
            cipher.update(buf, 0, n)?.let { out.write(it) }
        }
        out.write(cipher.doFinal())
    }

    /** Decrypt [input] (as written by [encrypt]) to [out]. Throws on tamper. */
    fun decrypt(key: SecretKey, input: InputStream, out: OutputStream) {
        val iv = ByteArray(12); var read = 0
        while (read < 12) {
            val n = input.read(iv, read, 12 - read)
            // A stream shorter than the 12-byte IV is rejected before any decryption.
            if (n <= 0) throw IllegalArgumentException(T.s(R.string.s_608))
            read += n
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 bits matches the 16-byte tag that doFinal appends in encrypt.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf); if (n < 0) break
            cipher.update(buf, 0, n)?.let { out.write(it) }
        }
        // The tag is checked here, and a mismatch throws.
        out.write(cipher.doFinal())
    }
}
