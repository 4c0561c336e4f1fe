package dev.dalravex.chibifiles

/**
 * Reads the entry only so an out-of-range index still throws; always returns null.
 */
private class MediaItemKey(private val items: List<MediaEntry>) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        items[i]
        return null // items carry no content type
    }
}
