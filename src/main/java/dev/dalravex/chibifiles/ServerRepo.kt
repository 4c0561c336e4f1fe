package dev.dalravex.chibifiles

import java.io.File
import java.time.LocalDate

// Server-side banners and self-update check: throttled refresh keyed on the
// time stored in the last_try file, cache writes through a temporary .part
// file, and reading back what was cached. Fetcher is injectable so the
// refresh rules can be exercised against a fake network.
class ServerRepo(
    private val dir: File,
    private val net: Fetcher,
    private val versionName: String,
    private val versionCode: Int,
    private val selfUpdate: Boolean,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    // Whether any server answered, and the update found (if any).
    data class Result(val reached: Boolean, val update: AppUpdate?)

    data class LocalSlot(val url: String, val file: File, val rotateMs: Long)

    private fun fileFor(n: String) = File(dir, n)
    private fun read(n: String): String? = runCatching { fileFor(n).readText() }.getOrNull()

    // Writes to a .part file first, then renames it over the target.
    private fun writeBytes(target: File, b: ByteArray) {
        // Any failure here is swallowed, and the caller is not told.
        runCatching {
            dir.mkdirs()
            val tmp = File("${target.path}.part")
            tmp.writeBytes(b)
            if (target.exists()) target.delete()
            tmp.renameTo(target)
        }
    }

    // Cache file named after a hash of the image URL.
    fun imageFile(url: String): File =
        fileFor("img_" + Hash.sha256(url.toByteArray()).take(20))

    fun cachedSlots(lang: String, today: LocalDate = ServerBanners.utcDay(clock())): List<LocalSlot> =
        ServerBanners.slots(ServerBanners.parse(read(BANNERS), lang, today)).mapNotNull { s ->
            val img = imageFile(s.imageUrl)
            // Slots whose image has not been downloaded yet are left out.
            val f = img.takeIf { it.isFile }
            f?.let { LocalSlot(s.url, it, s.rotateMs) }
        }

    fun hasServerList(): Boolean = ServerBanners.isAnswer(read(BANNERS))

    // Due once INTERVAL_MS has passed since the last try, or when the stored
    // time lies in the future. Manual refresh passes force=true.
    fun due(): Boolean {
        val now = clock()
        val last = read(LAST)?.toLongOrNull() ?: 0L
        val delta = now - last
        // A missing or unreadable last_try counts as time 0, so the check is due. INTERVAL_MS is
        // 21,600,000 ms. A stamp 1,000 ms old is not due, and a stamp 1,000 ms in the future gives
        // a negative delta, so it is due.
        return delta !in 0..<INTERVAL_MS
    }

    fun refresh(force: Boolean = false): Result {
        if (!force && !due()) return Result(false, null)
        // The stamp is written before any network call, so a failed fetch still waits a full
        // interval before the next automatic try.
        writeBytes(fileFor(LAST), clock().toString().toByteArray())
        var reached = false
        val answer = net.get(NetPolicy.bannersUrl(), NetPolicy.MAX_JSON)?.toString(Charsets.UTF_8)
        if (ServerBanners.isAnswer(answer)) {
            reached = true
            writeBytes(fileFor(BANNERS), answer!!.toByteArray())
            ServerBanners.allImageUrls(answer, null).forEach { url ->
                val f = imageFile(url)
                // Images are cached by a hash of their URL, so an image already on disk is never
                // fetched again.
                if (!f.isFile && NetPolicy.imageAllowed(url)) {
                    net.get(url, NetPolicy.MAX_IMAGE)
                        ?.takeIf { ServerBanners.isImage(it) }
                        ?.let { writeBytes(f, it) }
                }
            }
        }
        var update: AppUpdate? = null
        if (selfUpdate) {
            net.get(NetPolicy.versionUrl(versionName, versionCode), NetPolicy.MAX_JSON)?.let {
                // Any version answer counts as reaching a server, even when the banners fetch
                // failed.
                reached = true
                update = UpdateParser.parse(it.toString(Charsets.UTF_8), versionCode)
            }
        }
        return Result(reached, update)
    }

    companion object {
        private const val BANNERS = "banners.json"
        private const val LAST = "last_try"
        const val INTERVAL_MS = 6 * 3600_000L
    }
}
