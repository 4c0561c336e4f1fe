/*
 * Fetches small bodies into memory and downloads package files to disk over HTTPS, each only after
 * a NetPolicy URL check. Both paths open a connection through open, require status 200, count
 * bytes against the caller's limit, and disconnect in a finally block. get returns null on refusal
 * or error; download writes a ".part" file, renames it onto the destination, and returns false
 * after cleanup on failure.
 */
package dev.dalravex.chibifiles

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Default [Fetcher]: HTTPS-only, redirects are not followed, body size capped.
 */
class HttpFetcher(private val timeoutMs: Int = 8000) : Fetcher {

    private fun open(url: String, accept: String): HttpURLConnection {
        // For a non-HTTPS URL this cast throws, and the callers' runCatching turns that into null
        // or false.
        val conn = URL(url).openConnection() as HttpsURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs * 2
        conn.setRequestProperty("User-Agent", "ChibiFiles")
        conn.setRequestProperty("Accept", accept)
        conn.useCaches = false
        return conn
    }

    override fun get(url: String, limit: Int): ByteArray? {
        if (!NetPolicy.urlAllowed(url)) return null
        return runCatching {
            // The Accept type is chosen from the URL before any query string: ".json" asks for
            // JSON, anything else for WebP.
            val conn = open(url, if (url.substringBefore('?')
                    .endsWith(".json")) "application/json" else "image/webp")
            try {
                if (conn.responseCode != 200) return null
                conn.inputStream.use { ins ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(16384)
                    var total = 0
                    while (true) {
                        val n = ins.read(buf); if (n < 0) break
                        total += n
                        // Returning here still runs the finally block, so the connection is
                        // disconnected.
                        if (total > limit) return null    // runaway guard
                        out.write(buf, 0, n)
                    }
                    out.toByteArray()
                }
            } finally { conn.disconnect() }
        }.getOrNull()
    }

    override fun download(url: String, dest: File, limit: Long): Boolean {
        if (!NetPolicy.apkAllowed(url)) return false
        return runCatching {
            dest.parentFile?.mkdirs()
            val tmp = File(dest.path + ".part")
            val conn = open(url, "application/vnd.android.package-archive")
            try {
                if (conn.responseCode != 200) return false
                conn.inputStream.use { ins ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            val n = ins.read(buf); if (n < 0) break
                            total += n
                            // Exceeding the limit throws into getOrElse below, which deletes the
                            // partial file.
                            if (total > limit) throw IllegalStateException("too big")
                            out.write(buf, 0, n)
                        }
                    }
                }
            } finally { conn.disconnect() }
            if (dest.exists()) dest.delete()
            // The result of renameTo is the method's return value, so a failed rename reports
            // false.
            tmp.renameTo(dest)
        }.getOrElse {
            File(dest.path + ".part").delete()
            dest.delete()
            false
        }
    }
}
