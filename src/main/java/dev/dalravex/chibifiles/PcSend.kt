package dev.dalravex.chibifiles

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLEncoder

/**
 * PC 로 파일 전송. 사설망(LAN)·루프백 주소만 허용하고, Socket 위에 HTTP/1.1 을 직접 써서 보낸다.
 * 인증은 Bearer 토큰 한 개. 업로드는 스트리밍(길이를 아는 파일은 통째로 메모리에 올리지 않음).
 * 성공 200 / 401 / 413 / 그 외 코드는 각각 이해 가능한 예외.
 */
object PcSend {

    const val DEFAULT_PORT = 8799

    /** base(스킴·끝 슬래시 보정) — 스킴이 없으면 http. */
    fun normalize(url: String): String = url.trim().trimEnd('/').let {
        if (it.startsWith("http")) it else "http://$it"
    }

    /** host[:port] → host/port (스킴·경로 제거). 포트가 없으면 defPort. */
    fun parse(addr: String, defPort: Int = DEFAULT_PORT): Pair<String, Int> {
        val a = addr.trim().removePrefix("http://").removePrefix("https://").substringBefore('/')
        val i = a.lastIndexOf(':')
        return if (i > 0 && a.substring(i + 1).all { it.isDigit() } && a.length > i + 1)
            a.substring(0, i) to a.substring(i + 1).toInt()
        else a to defPort
    }

    /** 허용 = loopback + 사설망: 10/8, 172.16/12, 192.168/16, 100.64/10(CGNAT). 공인망 거부. */
    fun isAllowedIp(a: InetAddress): Boolean {
        if (a !is Inet4Address) return a.isLoopbackAddress || a.isSiteLocalAddress  // IPv6: 루프백/사이트로컬만
        val b = a.address.map { it.toInt() and 0xff }   // 부호 없는 바이트 [a,b,c,d]
        return b[0] == 127 || b[0] == 10 ||
            (b[0] == 172 && b[1] in 16..31) ||
            (b[0] == 192 && b[1] == 168) ||
            (b[0] == 100 && b[1] in 64..127)
    }
    // 호스트를 한 번만 resolve 해 그 주소를 검증하고, 재resolve 없이 바로 그 주소로 연결한다.
    private fun connect(host: String, port: Int, timeoutMs: Int): Socket {
        require(host.isNotBlank()) { T.s(R.string.s_451) }
        val inet = runCatching { InetAddress.getByName(host) }
            .getOrElse { error(T.s(R.string.s_452, host)) }
        if (!isAllowedIp(inet)) error(T.s(R.string.s_453, host))
        return Socket().also { it.connect(InetSocketAddress(inet, port), timeoutMs); it.soTimeout = 60_000 }
    }

    /** 한 줄(HTTP 헤더용)을 LF 까지 읽는다. CR 은 버림. */
    private fun readHeadLine(br: BufferedInputStream): String {
        val sb = StringBuilder()
        while (true) { val c = br.read(); if (c < 0 || c == '\n'.code) break; if (c != '\r'.code) sb.append(c.toChar()) }
        return sb.toString()
    }

    /** 응답 status 를 읽고 헤더를 빈 줄까지 건너뜀. */
    private fun readHead(inp: BufferedInputStream): Int {
        val code = readHeadLine(inp).split(' ').getOrNull(1)?.toIntOrNull()
            ?: error(T.s(R.string.s_454))
        while (true) { val l = readHeadLine(inp); if (l.isEmpty()) break }
        return code
    }

    /** GET health → 200. 짧은 타임아웃(발견·상태). 실패면 false. */
    fun health(url: String, timeoutMs: Int = 4000): Boolean = runCatching {
        val (h, p) = parse(url)
        connect(h, p, timeoutMs).use { s ->
            s.soTimeout = timeoutMs
            s.getOutputStream().write(("GET /health HTTP/1.1\r\nHost: $h\r\nConnection: close\r\n\r\n").toByteArray())
            readHead(BufferedInputStream(s.inputStream)) == 200
        }
    }.getOrDefault(false)

    fun health(cfg: PcConfig): Boolean = health("${cfg.host}:${cfg.port}")

    /** 파일을 PC 로 업로드. 성공 시 응답 본문. */
    fun upload(url: String, token: String, file: File,
               cancel: () -> Boolean = { false }, progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
               folder: String = ""): String {
        require(file.isFile) { T.s(R.string.s_455, file.name) }
        return uploadStream(url, token, file.name, file.length(), { file.inputStream() }, cancel, progress, folder)
    }

    /** 스트리밍 업로드. 길이를 모르면(length < 0) 한 번 메모리로 읽어 길이를 정한다. 성공 시 응답 본문. */
    fun uploadStream(url: String, token: String, name: String, length: Long, open: () -> InputStream,
                     cancel: () -> Boolean = { false }, progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
                     folder: String = ""): String {
        require(token.length >= 16) { T.s(R.string.s_456) }
        val (h, p) = parse(url)
        // 길이를 모르면 전부 읽어 Content-Length 를 정한다.
        val body = if (length < 0) open().use { it.readBytes() } else null
        val total = body?.size?.toLong() ?: length
        return connect(h, p, 8000).use { s ->
            val out = s.getOutputStream()
            val o = out as? BufferedOutputStream ?: BufferedOutputStream(out, 65536)
            fun enc(v: String) = URLEncoder.encode(v, "UTF-8").replace("+", "%20")
            o.write((buildString {
                append("PUT /upload HTTP/1.1\r\nHost: $h\r\nAuthorization: Bearer $token\r\n")
                append("X-File-Name: ${enc(name)}\r\n")
                if (folder.isNotBlank()) append("X-Folder: ${enc(folder.trim())}\r\n")
                append("Content-Type: application/octet-stream\r\nContent-Length: $total\r\nConnection: close\r\n\r\n")
            }).toByteArray())
            (body?.inputStream() ?: open()).use { src ->
                val buf = ByteArray(65536); var sent = 0L
                while (true) {
                    if (cancel()) throw InterruptedException(T.s(R.string.s_041))
                    val n = src.read(buf); if (n < 0) break
                    o.write(buf, 0, n); sent += n; progress(sent, total)
                }
            }
            o.flush()   // 본문을 다 보낸 뒤에만 응답을 읽는다
            val inp = BufferedInputStream(s.getInputStream()); val code = readHead(inp)
            when (code) { 200 -> String(inp.readBytes(), Charsets.UTF_8)
                401 -> error(T.s(R.string.s_457))
                413 -> error(T.s(R.string.s_458))
                else -> error(T.s(R.string.s_459, code)) }
        }
    }
}
