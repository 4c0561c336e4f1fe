package dev.dalravex.chibifiles

/**
 * Applies key to the element at the given index, which must be within items.
 */
private class SearchItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
