/*
 * Enumerates cleanup modes; each stores a string resource id that title passes to T.s on every
 * read.
 */
package dev.dalravex.chibifiles

enum class CleanMode(private val titleRes: Int) {
    BIG(R.string.s_161),
    DUPES(R.string.s_162),
    OLD_DL(R.string.s_163),
    MESSENGERS(R.string.s_164),
    APK(R.string.s_165),
    CACHE(R.string.s_166);

    val title get() = T.s(titleRes)
}
