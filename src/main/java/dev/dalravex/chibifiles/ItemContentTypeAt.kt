package dev.dalravex.chibifiles

/**
 * Content-type: [contentType] applied to the item at the given position of [items].
 */
private class ItemContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Reads items at call time, so index must be within the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
