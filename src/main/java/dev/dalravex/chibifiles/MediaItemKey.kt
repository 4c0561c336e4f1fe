package dev.dalravex.chibifiles

/**
 * The index must be valid for items; the key function gets both the index and the item.
 */
internal class MediaItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
