/*
 * Lists the storage categories, each with a string resource for its title and a color; title is
 * looked up again through T.s on every read.
 */
package dev.dalravex.chibifiles

enum class StorageCat(private val titleRes: Int, val color: Long) {
    PHOTOS(R.string.s_075, 0xFF4CAF50L),
    VIDEOS(R.string.s_076, 0xFFE91E63L),
    AUDIO(R.string.s_301, 0xFFFF9800L),
    DOCS(R.string.s_480, 0xFF2196F3L),
    APPS(R.string.s_266, 0xFF9C27B0L),
    MESSENGERS(R.string.s_164, 0xFF00BCD4L),
    OTHER(R.string.s_598, 0xFF795548L),
    FREE(R.string.s_599, 0xFF9E9E9EL);
    val title: String get() = T.s(titleRes)
}
