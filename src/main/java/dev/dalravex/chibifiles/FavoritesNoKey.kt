/*
 * A key function that ignores its item and always returns null.
 */
package dev.dalravex.chibifiles

object FavoritesNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
