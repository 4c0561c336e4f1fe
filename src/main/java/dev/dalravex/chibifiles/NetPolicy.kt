package dev.dalravex.chibifiles

import java.net.URI
import java.util.Locale

/**
 * Network policy: fixed server, HTTPS, exact host and a per-kind path allowlist,
 * checked here for every URL the app uses.
 */
object NetPolicy {
    const val HOST = "site-one.example"
    const val DIR = "/dl/apps/chibifiles/"
    const val BASE_URL = "https://$HOST$DIR"
    const val USER_AGENT = "ChibiFiles"

    const val MAX_JSON = 64 * 1024
    /**
     * 160 MiB is 167,772,160 bytes.
     */
    const val MAX_APK = 160L * 1024 * 1024
    const val MAX_IMAGE = 1024 * 1024

    // Play Store page for this app.
    const val PLAY_PAGE = "https://play.google.com/store/apps/details?id=YOUR_PLAY_APP_ID"

    // Accepted image file extensions.
    private val IMG = listOf(".webp", ".png", ".jpg", ".jpeg")

    /**
     * A null or unparsable URL gives null here, so every check returns false for it.
     */
    private fun uri(url: String?) = runCatching { URI(url) }.getOrNull()

    /** https + our host + default port + no userinfo/fragment + a path inside our dir without traversal or escapes. */
    fun urlAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        // Rejecting '%' in the raw path means an encoded dot or slash can't pass the ".." check.
        // Port -1 means no port was written. The host is compared lowercased because hosts are
        // case-insensitive.
        return u.scheme?.lowercase() == "https" && u.rawUserInfo == null && u.rawFragment == null &&
            (u.port == -1 || u.port == 443) && u.host?.lowercase() == HOST &&
            (u.rawPath?.startsWith(DIR) == true) && !u.rawPath.contains("..") &&
            !u.rawPath.contains('%') && !u.rawPath.contains('\\')
    }

    /** An allowed URL without a query that ends in one of the image extensions. */
    fun imageAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        if (!urlAllowed(url) || u.rawQuery != null) return false
        // The decoded path equals the raw one here, since urlAllowed already rejected '%'.
        val p = u.path.lowercase()
        return IMG.any { p.endsWith(it) }
    }

    /** Banner link: https to one of the listed hosts, default port, no userinfo, query or fragment. */
    fun bannerLinkAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        // URIs with no parsable host, such as opaque ones, are rejected here.
        val host = u.host?.lowercase() ?: return false
        return u.scheme?.lowercase() == "https" && u.rawUserInfo == null && u.rawQuery == null &&
            u.rawFragment == null && (u.port == -1 || u.port == 443) && host in BANNER_LINK_HOSTS
    }

    /** Sole allowed hosts for banner links. */
    val BANNER_LINK_HOSTS = setOf(
        "site-two.example", "www.site-two.example",
        "site-one.example", "www.site-one.example",
        "site-three.example", "www.site-three.example",
        "site-four.example", "www.site-four.example",
    )

    /**
     * An allowed URL without a query whose path is a single file directly in [DIR]
     * named `ChibiFiles-<x>.<y>.<z>[-suffix].apk`.
     */
    fun apkAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        if (!urlAllowed(url) || u.rawQuery != null) return false
        // Removing the DIR prefix leaves the file name. Any further '/' would point into a
        // subdirectory, which is refused.
        val seg = (u.rawPath ?: return false).removePrefix(DIR)
        return '/' !in seg && APK_NAME.matches(seg)
    }
    /**
     * The suffix must be lowercase, e.g. "ChibiFiles-1.2.3-beta.apk" matches but
     * "ChibiFiles-1.2.apk" does not.
     */
    private val APK_NAME = Regex("""^ChibiFiles-\d+\.\d+\.\d+(-[a-z0-9]+)?\.apk$""")

    /** Android package-archive content type. */
    const val APK_MIME = "application/vnd.android.package-archive"

    /** Keeps only digits and dots of a version name, at most 12 characters. */
    private fun ver(name: String): String = name.filter { it.isDigit() || it == '.' }.take(12)

    /** Version check URL carrying the sanitised [versionName] and the [versionCode]. */
    fun versionUrl(versionName: String, versionCode: Int) =
        "https://$HOST$DIR" + "version.json?ver=${ver(versionName)}&code=$versionCode"

    fun bannersUrl() = "https://$HOST$DIR" + "banners.json"

}
