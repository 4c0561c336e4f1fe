package dev.dalravex.chibifiles

/** Install eligibility = sha256 present AND apk URL allowed by NetPolicy. */
data class AppUpdate(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val notes: Map<String, String>,
    val sha256: String?,
) {
    /**
     * Falls back to "en", then "ru", then an empty string.
     */
    fun notesFor(lang: String): String = notes[lang] ?: notes["en"] ?: notes["ru"] ?: ""
    val installable: Boolean get() = sha256 != null && NetPolicy.apkAllowed(url)
    /**
     * With no '/', the whole url is returned.
     */
    val fileName: String get() = url.substringAfterLast('/')
}
