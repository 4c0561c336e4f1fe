package dev.dalravex.chibifiles

/**
 * Place-title classifier. Pure (paths in, label out): the primary storage
 * and downloads roots get their own label, any other path keeps [stored].
 */
object PlaceTitle {
    fun of(path: String, stored: String,
           primary: String = runCatching { FileOps.primaryStorage().absolutePath }.getOrDefault(""),
           downloads: String = runCatching { FileOps.mediaRoot("downloads").absolutePath }.getOrDefault("")): String {
        fun norm(p: String) = p.trimEnd('/')
        return when (norm(path)) {
            norm(primary) -> T.s(R.string.s_478)
            norm(downloads) -> T.s(R.string.s_479)
            else -> stored
        }
    }
}
