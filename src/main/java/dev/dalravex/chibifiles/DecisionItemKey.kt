/*
 * Turns a per-item key lambda into a lookup by index into items.
 */
package dev.dalravex.chibifiles

private fun <T> decisionItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any? {
    return key@{ i -> key(items[i]) }
}
