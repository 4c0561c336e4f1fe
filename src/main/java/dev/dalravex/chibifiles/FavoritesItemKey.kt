package dev.dalravex.chibifiles


/**
 * Always returns null, whatever the item, so no item gets a key of its own.
 */
object FavoritesItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

/** Key for the item at an index, taken from the given key function. */
class FavoritesItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
