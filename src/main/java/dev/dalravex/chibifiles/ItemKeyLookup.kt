package dev.dalravex.chibifiles

// Maps an item index to the key of the item at that index.
private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * key receives the item, not the index; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
