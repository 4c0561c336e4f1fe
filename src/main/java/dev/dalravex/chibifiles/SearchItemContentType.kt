package dev.dalravex.chibifiles

/**
 * Applies contentType to the element at the given index, which must be within items.
 */
private class SearchItemContentType(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
