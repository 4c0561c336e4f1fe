package dev.dalravex.chibifiles

/** Key for the item at an index, taken from the given key function. */
class RecentItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws; the key comes from the item itself.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
