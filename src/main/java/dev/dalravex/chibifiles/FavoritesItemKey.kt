package dev.dalravex.chibifiles

/**
 * Always returns null, whatever the item, so no item gets a key of its own.
 */
object FavoritesItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
