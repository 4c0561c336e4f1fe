package dev.dalravex.chibifiles

/**
 * Item identity: [key] applied to the item at the given position of [items].
 */
private class ItemKeyAt<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Reads items at call time, so index must be within the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
