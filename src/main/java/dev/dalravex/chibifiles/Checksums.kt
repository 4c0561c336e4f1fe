package dev.dalravex.chibifiles

import java.io.File
import java.security.MessageDigest

/**
 * These names are passed straight to MessageDigest.getInstance.
 */
object Checksums {
    val ALGOS = listOf("MD5", "SHA-1", "SHA-256")

    /** Hash d'un fichier (MD5/SHA-1/SHA-256), annulable + progression des octets lus. */
    fun of(
        f: File,
        algo: String,
        cancel: () -> Boolean = { false },
        progress: (done: Long, total: Long) -> Unit = { _, _ -> }
    ): String {
        val md = MessageDigest.getInstance(algo)
        val total = f.length()
        var done = 0L
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                // Cancellation is checked before each 64 KiB read.
                if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                val n = input.read(buf); if (n < 0) break
                md.update(buf, 0, n); done += n
                // total is read once before hashing, so done may differ if the file changes.
                progress(done, total)
            }
        }
        // Two lowercase hex digits per byte: SHA-256 gives 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Normalise une empreinte saisie ("MD5:…", espaces, casse) → hex minuscules. */
    private fun normalize(s: String): String =
        s.substringAfterLast(':').filter { it.isLetterOrDigit() }.lowercase()

    /** Une empreinte attendue correspond-elle à la calculée ? */
    fun same(a: String, b: String): Boolean {
        // "SHA-256: AB cd" normalizes to "abcd".
        val x = normalize(a)
        // An empty expected value never matches.
        return x.isNotEmpty() && x == normalize(b)
    }
}
