/*
 * Turns an (index, item) key function into a lambda that takes only the index.
 */
package dev.dalravex.chibifiles

internal fun itemKeyLambda(key: (Int, Any) -> Any, items: List<Any>): (Int) -> Any = { key(it, items[it]) }
