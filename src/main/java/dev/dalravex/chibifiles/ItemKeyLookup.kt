package dev.dalravex.chibifiles

// Maps an item index to the key of the item at that index.
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * key receives the item, not the index; p1 outside items throws.
     */
    override operator fun invoke(p1: Int): Any = key(items[p1])
}
