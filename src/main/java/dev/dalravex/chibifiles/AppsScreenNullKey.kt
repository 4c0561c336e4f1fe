/*
 * Key function that returns null for every item passed to it.
 */
package dev.dalravex.chibifiles

object AppsScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
