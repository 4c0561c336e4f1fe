/*
 * Maps an index to its item, then applies the caller's content-type lambda to it.
 */
package dev.dalravex.chibifiles

private fun <T> sendItemContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? {
    return contentType@{ i -> contentType(items[i]) }
}
