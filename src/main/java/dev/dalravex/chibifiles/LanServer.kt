/*
 * Serves files under a root directory over plain HTTP to clients on the bind address's subnet,
 * gated by a one-time code that is exchanged for a session cookie. Construction opens the socket
 * and starts two daemon threads: one accepts connections and hands each to a four-thread pool, the
 * other calls stop once idleMs passes with no activity. Each connection carries one request:
 * handle checks the client address, reads headers and cookie, then dispatches to login, listing,
 * download or PUT upload, and every reply closes the connection. resolve confines every requested
 * path to the root, and listing reuses it so links only point at servable entries. lastHit,
 * sessions, fails and codeUsed are shared by all pool threads.
 */
package dev.dalravex.chibifiles

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Serveur HTTP minimal sur le réseau local, sans dépendance :
 *  - seuls les clients du sous-réseau de l'adresse d'écoute (ou le loopback,
 *    si autorisé) sont servis ;
 *  - accès par un code à usage unique, puis cookie de session ;
 *  - navigation, téléchargement et envoi de fichiers, uniquement sous la racine
 *    (segments cachés refusés) ;
 *  - arrêt automatique après idleMs d'inactivité.
 */
class LanServer(
    private val root: File,
    private val bind: InetAddress,
    port: Int = 0,
    val idleMs: Long = 10 * 60 * 1000L,
    private val allowLoopback: Boolean = false,
    private val prefix: Int = 24,
    val code: String = newCode(),
    private val onStop: () -> Unit = {},
) {

    // Read from the socket, so with the default port 0 this reports the port the system actually
    // assigned.
    val port: Int get() = serverSocket.localPort
    val url: String get() = "http://${bind.hostAddress}:$port"

    // Volatile so that a successful login on one pool thread is seen by the others.
    @Volatile private var codeUsed = false
    // Created during construction, before the init block starts the threads that use it; backlog
    // of 16 pending connections, listening only on the bind address.
    private val serverSocket = ServerSocket(port, 16, bind)
    // Flipped once to false by stop; both background loops poll it.
    private val running = AtomicBoolean(true)
    /** Horodatage de la dernière activité ; au-delà de idleMs sans activité, le serveur s'arrête. */
    private val lastHit = AtomicLong(System.currentTimeMillis())
    // At most four requests are handled at once; further accepted sockets wait in the executor's
    // queue.
    private val pool = Executors.newFixedThreadPool(4)
    // Shared across all clients; nothing here ever decrements it.
    private val fails = AtomicInteger(0)
    // Issued tokens live only in memory and nothing removes them; synchronized because pool
    // threads add and check concurrently.
    private val sessions = Collections.synchronizedSet(HashSet<String>())

    init {
        // Daemon threads do not keep the process alive on their own.
        Thread({ acceptLoop() }, "lan-accept").apply { isDaemon = true }.start()
        Thread({
            while (running.get()) {
                // Checked once per second, so the stop lands up to about a second after idleMs (10
                // minutes by default) has elapsed.
                Thread.sleep(1000)
                if (System.currentTimeMillis() - lastHit.get() > idleMs) stop()
            }
        }, "lan-idle").apply { isDaemon = true }.start()
    }

    val isRunning: Boolean get() = running.get()

    /** Arrête le serveur une seule fois, puis appelle onStop. */
    fun stop() {
        // getAndSet lets only the first caller through, so onStop runs once even if the idle
        // thread and another caller race.
        if (!running.getAndSet(false)) return
        // Closing the socket makes the blocked accept fail, which ends acceptLoop.
        runCatching { serverSocket.close() }
        // Handlers still running are interrupted and queued sockets are not served.
        pool.shutdownNow()
        // Runs on whichever thread called stop, which may be the lan-idle thread.
        onStop()
    }

    private fun acceptLoop() {
        while (running.get()) {
            // Any accept failure, including the one caused by stop closing the socket, ends the
            // loop.
            val s = runCatching { serverSocket.accept() }.getOrNull() ?: break
            // use closes the socket once handle returns or throws; runCatching swallows errors so
            // one bad request cannot break the worker.
            pool.execute { runCatching { s.use { handle(it) } } }
        }
    }

    /** Client accepté : loopback si autorisé, sinon adresse privée du sous-réseau d'écoute. */
    fun allowedClient(addr: InetAddress): Boolean =
        (allowLoopback && addr.isLoopbackAddress) ||
            (LanIp.isPrivate(addr) && addr.isSiteLocalAddress && LanIp.inSubnet(addr, bind, prefix))

    private fun handle(s: Socket) {
        // A client that stalls for 30 s mid-headers or mid-upload makes the read throw, ending the
        // connection.
        s.soTimeout = 30_000
        val out = s.getOutputStream()
        val client = s.inetAddress
        // Checked before anything is read, so a rejected client's request is never parsed.
        if (!allowedClient(client)) return reply(out, 403, "text/plain",
            T.s(R.string.s_222).toByteArray())

        val inp = BufferedInputStream(s.getInputStream())
        // Null when the stream ends at once or the line exceeds 8192 bytes; the connection then
        // closes without a reply.
        val line = readLine(inp) ?: return
        // "GET /?p=docs HTTP/1.1" gives method GET and target "/?p=docs".
        val parts = line.split(" ")
        val method = parts.getOrNull(0).orEmpty()
        val target = parts.getOrNull(1) ?: "/"

        // en-têtes lus d'abord, en nombre borné
        val headers = HashMap<String, String>()
        var headerCount = 0
        while (true) {
            val h = readLine(inp)
            if (h == null || h.isEmpty()) break
            // The 101st header line triggers 431.
            if (++headerCount > MAX_HEADERS)
                return reply(out, 431, "text/plain", T.s(R.string.s_223).toByteArray())
            // Names are lowercased and a repeated header overwrites the earlier value; a line with
            // no colon uses the whole line as both name and value.
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }

        // "/dl?p=a%20b" gives pathOnly "/dl" and query {p="a b"}.
        val pathOnly = target.substringBefore('?')
        val query = parseQuery(target.substringAfter('?', ""))
        // "x=1; id=abc" yields "abc".
        val cookie = (headers["cookie"] ?: "").split(';').map { it.trim() }
            .firstOrNull { it.startsWith("id=") }?.substring(3)
        // Only tokens issued by this instance count.
        val authed = cookie != null && sessions.contains(cookie)

        // ── connexion (code saisi) ─────────────────────────────
        if (pathOnly == "/login" && method == "POST") {
            // A missing or non-numeric length gives an empty body; larger values are cut to 1000
            // bytes.
            val cl = headers["content-length"]?.toIntOrNull()?.coerceAtMost(1000) ?: 0
            val body = parseQuery(String(readN(inp, cl))) // corps lu selon Content-Length (≤ 1000 octets)
            val entered = body["code"]?.trim().orEmpty()
            // après 5 échecs, plus aucune tentative n'est acceptée
            if (fails.get() >= 5) return reply(out, 429, "text/html; charset=utf-8",
                page(T.s(R.string.s_224), T.s(R.string.s_225)))
            // code à usage unique
            if (codeUsed || entered.isEmpty() ||
                !MessageDigest.isEqual(entered.toByteArray(), code.toByteArray())
            ) {
                // Each wrong, empty or reused code counts; once five have accumulated, the check
                // above refuses even the right code. MessageDigest.isEqual compares without
                // stopping at the first differing byte.
                fails.incrementAndGet()
                return reply(out, 403, "text/html; charset=utf-8",
                    loginPage(if (codeUsed) T.s(R.string.s_226) else T.s(R.string.s_227)))
            }
            // From here on no further login can succeed.
            codeUsed = true // consommé : réutilisation impossible
            // 24 random bytes become 48 hex characters, e.g. byte 0x0a becomes "0a".
            val tok = ByteArray(24).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            sessions.add(tok)
            lastHit.set(System.currentTimeMillis())
            // HttpOnly hides the cookie from page scripts and SameSite=Strict keeps it off
            // cross-site requests.
            return reply(out, 303, "text/plain", ByteArray(0), mapOf(
                "Location" to "/", "Set-Cookie" to "id=" + tok + "; HttpOnly; SameSite=Strict; Path=/",
            ))
        }
        // Any unauthenticated request, whatever its path, gets the login form.
        if (!authed) return reply(out, 401, "text/html; charset=utf-8", loginPage(null))
        // Only authenticated requests postpone the idle stop.
        lastHit.set(System.currentTimeMillis())

        // An absent p resolves to the root itself.
        val sub = query["p"] ?: ""
        // Runs before route matching, so a bad p gets 403 even on an unknown route.
        val target0 = resolve(sub) ?: return reply(out, 403, "text/plain",
            T.s(R.string.s_228).toByteArray())

        // ── page ───────────────────────────────────────────────
        if (pathOnly == "/" && method == "GET") {
            if (!target0.isDirectory) return reply(out, 404, "text/plain",
                T.s(R.string.s_229).toByteArray())
            return reply(out, 200, "text/html; charset=utf-8", listing(target0, sub))
        }

        // ── téléchargement d'un fichier ────────────────────────
        if (pathOnly == "/dl" && method == "GET") {
            if (!target0.isFile) return reply(out, 404, "text/plain",
                T.s(R.string.s_230).toByteArray())
            val filename = target0.name
            // Written by hand instead of through reply because the body is streamed and its length
            // comes from the file; the name is percent-encoded into filename*.
            val head = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: application/octet-stream\r\n" +
                "Content-Length: ${target0.length()}\r\n" +
                "Content-Disposition: attachment; filename*=UTF-8''${enc(filename)}\r\n" +
                "Connection: close\r\n\r\n"
            out.write(head.toByteArray())
            // Copied in 64 KiB chunks, never loaded whole.
            target0.inputStream().use { it.copyTo(out, 65536) }
            out.flush()
            return
        }

        // ── envoi d'un fichier (PUT) ───────────────────────────
        if (pathOnly == "/up" && method == "PUT") {
            if (!target0.isDirectory) return reply(out, 404, "text/plain",
                T.s(R.string.s_229).toByteArray())
            // n is reduced to one cleaned segment, so it cannot leave target0.
            val name = safeName(query["n"] ?: "")
            // Content-Length is required because the loop below reads exactly that many bytes.
            val cl = headers["content-length"]?.toLongOrNull()
                ?: return reply(out, 411, "text/plain",
                    T.s(R.string.s_231).toByteArray())
            // garder RESERVE_BYTES d'espace libre sur le volume
            if (cl < 0 || cl > target0.usableSpace - RESERVE_BYTES)
                // With 1 GiB free, at most 824 MiB (1024 − 200) is accepted.
                return reply(out, 413, "text/plain; charset=utf-8",
                    T.s(R.string.s_232).toByteArray())
            val dst = Zipper.uniqueTarget(target0, name)
            var left = cl
            var writeErr: Throwable? = null
            // The leading dot keeps the temporary file out of listings and out of resolve.
            val tmp = File(target0, ".${dst.name}.part")
            // A short stream, a write error or a failed rename all reach onFailure, which deletes
            // the partial file.
            runCatching {
                FileOutputStream(tmp).use { f ->
                    val buf = ByteArray(65536)
                    while (left > 0) {
                        // Never asks for more than the bytes left, so nothing past Content-Length
                        // is consumed.
                        val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        // The stream ended before cl bytes arrived.
                        if (n < 0) throw IllegalStateException(T.s(R.string.s_233))
                        f.write(buf, 0, n)
                        left -= n
                        lastHit.set(System.currentTimeMillis()) // session "active" même si le flux est long
                    }
                }
                // écriture dans un .part puis renommage vers le nom final
                check(tmp.renameTo(dst))
            }.onFailure { writeErr = it; tmp.delete() }
            // Copied to a local so it can be smart-cast; writeErr is a var captured by the lambda.
            val err = writeErr
            return if (err == null) reply(out, 200, "text/plain; charset=utf-8",
                ("OK: " + dst.name).toByteArray())
            else reply(out, 400, "text/plain",
                T.s(R.string.s_168, err.message).toByteArray())
        }
        // Any other method or path, e.g. POST /.
        return reply(out, 404, "text/plain", "404".toByteArray())
    }

    /** Chemin relatif → File, seulement s'il reste sous la racine et hors
     *  des segments cachés/app non téléchargeables. */
    fun resolve(rel: String): File? {
        // Canonical paths resolve ".." and symbolic links, so "../x" or a link leading out of the
        // root lands outside base.
        val base = root.canonicalFile
        val candidate = File(base, rel.trimStart('/')).canonicalFile
        // The separator check stops a sibling such as /sdcard2 from passing when base is /sdcard.
        if (candidate.path != base.path && !candidate.path.startsWith(base.path + File.separator)) return null
        // Segments relative to base; "Music/.cache/x" is refused at ".cache".
        candidate.path.removePrefix(base.path).trim(File.separatorChar)
            .split(File.separatorChar).filter { it.isNotEmpty() }.forEach { seg ->
                if (seg.startsWith(".")) return null // segments cachés : jamais servis
                // Only a first segment Android followed by data or obb is refused;
                // "Music/Android/data" passes.
                if (seg == "Android") {
                    val after = candidate.path.removePrefix(base.path).trim(File.separatorChar)
                        .split(File.separatorChar).filter { it.isNotEmpty() }
                    // Android/data sous la racine : refusé
                    if (after.getOrNull(0) == "Android" && after.getOrNull(1)?.let { it == "data" || it == "obb" } == true)
                        return null
                }
            }
        return candidate
    }

    private fun listing(dir: File, sub: String): ByteArray {
        // listFiles returns null for an unreadable directory, which gives an empty listing.
        val items = (dir.listFiles() ?: emptyArray<File>())
            .filterNot { it.name.startsWith(".") }
            .filter { f -> resolve(if (sub.trim('/').isEmpty()) f.name else "${sub.trim('/')}/${f.name}") != null }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        val sb = StringBuilder("<h3>/")
        sb.append(esc(sub.trim('/'))).append("</h3>")
        // The parent of "a/b" is "a"; the parent of "a" is "", the root.
        if (sub.trim('/').isNotEmpty()) sb.append("<p><a href='/?p=${enc(sub.trim('/').substringBeforeLast('/', ""))}${T.s(R.string.s_234)}")
        sb.append(T.s(R.string.s_235))
        for (f in items) {
            val rel = if (sub.trim('/').isEmpty()) f.name else "${sub.trim('/')}/${f.name}"
            // rel is percent-encoded inside the href and the shown name is HTML-escaped.
            if (f.isDirectory) sb.append("<tr><td><a href='/?p=").append(enc(rel)).append("'>").append(esc(f.name)).append("/</a></td><td></td></tr>")
            else sb.append("<tr><td><a href='/dl?p=").append(enc(rel)).append("'>").append(esc(f.name)).append("</a></td><td>")
                .append(formatSize(f.length())).append("</td></tr>")
        }
        sb.append("</table>")
        sb.append("<script>async function up(){const fs=document.getElementById('f').files;const s=document.getElementById('s');")
        sb.append(T.s(R.string.s_236))
        sb.append(enc(sub.trim('/')))
            .append("&n='+encodeURIComponent(f.name),{method:'PUT',body:f});")
            .append(T.s(R.string.s_237))
        return page("ChibiFiles", sb.toString())
    }

    // The error text is escaped; null shows the form alone.
    private fun loginPage(err: String?) =
        page(T.s(R.string.s_238),
            (if (err != null) "<p style='color:#c00'>${esc(err)}" else "") +
            T.s(R.string.s_239))

    companion object {
        /** Code à 6 chiffres. */
        fun newCode(): String = (100000 + SecureRandom().nextInt(900000)).toString()

        /** Le nom d'envoi ne devient jamais un chemin : seul le dernier segment est gardé. */
        fun safeName(s: String): String {
            // "C:\dir\a.txt" becomes "a.txt".
            var n = s.replace('\\', '/').substringAfterLast('/')
            // Control and reserved characters become "_", e.g. "a:b?.txt" gives "a_b_.txt";
            // trimming edge spaces and dots turns "..." into blank.
            n = n.replace(Regex("[\\x00-\\x1f\\x7f\\\\/:*?\"<>|]"), "_").trim(' ', '.')
            if (n.isBlank()) n = "file"
            // Capped at 200 characters.
            return n.take(200)
        }

        // URLEncoder encodes spaces as "+"; the replace gives "a%20b" for "a b".
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
        // "&" is replaced first so the entities added afterwards are not escaped again.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;")

        // "p=a%2Fb&x" gives {p="a/b", x=""}; for a repeated key the last value wins.
        fun parseQuery(q: String) = q.split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

        // Only the title is escaped; callers must escape anything they put in body.
        fun page(title: String, body: String) = ("<!doctype html><html><head>" +
            "<meta charset='utf-8'><meta name='viewport' content='width=device-width'>" +
            "<title>${esc(title)}</title><style>body{font-family:sans-serif;max-width:900px;" +
            "margin:20px auto;padding:0 12px}td{padding:4px 12px 4px 0}</style></head>" +
            "<body><h2>ChibiFiles</h2>$body</body></html>").toByteArray()

        /** Nombre maximal d'en-têtes ; au-delà, réponse 431. */
        const val MAX_HEADERS = 100

        /** Espace libre laissé sur le volume lors d'un envoi. */
        const val RESERVE_BYTES = 200L * 1024 * 1024

        // Each byte becomes one char 0–255, CR is dropped and LF ends the line.
        private fun readLine(inp: InputStream): String? {
            val sb = StringBuilder(); var count = 0
            while (true) {
                // At end of stream a partial line is still returned; null only when nothing was
                // read.
                val b = inp.read(); if (b < 0) return if (sb.isNotEmpty()) sb.toString() else null
                if (b == '\n'.code) break
                if (b != '\r'.code) sb.append(b.toChar())
                // Lines over 8192 bytes are dropped as null.
                if (++count > 8192) return null
            }
            // octets de la ligne relus en UTF-8
            return String(sb.toString().toByteArray(Charsets.ISO_8859_1))
        }

        /** Lit n octets (moins si la fin du flux arrive avant). */
        private fun readN(inp: InputStream, n: Int): ByteArray {
            // Sized to n, then trimmed to the bytes actually read.
            val out = ByteArray(n)
            var off = 0
            while (off < n) {
                val r = inp.read(out, off, n - off)
                if (r < 0) break
                off += r
            }
            return out.copyOf(off)
        }

        private fun reply(
            o: OutputStream, code: Int, type: String, body: ByteArray,
            extra: Map<String, String> = emptyMap(),
        ) {
            // An unlisted code gets an empty reason phrase.
            val text = mapOf(200 to "OK", 303 to "See Other", 401 to "Unauthorized",
                403 to "Forbidden", 404 to "Not Found", 411 to "Length Required",
                413 to "Too Large", 429 to "Too Many", 431 to "Headers Too Large",
                400 to "Bad Request")[code] ?: ""
            val sb = StringBuilder("HTTP/1.1 $code $text\r\nContent-Type: $type\r\n")
            // Connection: close matches serving a single request per socket.
            sb.append("Content-Length: ${body.size}\r\nConnection: close\r\n")
            sb.append("Cache-Control: no-store\r\n")
            for ((k, v) in extra) sb.append("$k: $v\r\n")
            sb.append("\r\n")
            // Headers, then body, then flush, all on the caller's thread.
            o.write(sb.toString().toByteArray()); o.write(body); o.flush()
        }
    }
}
