/*
 * Returns the contentType of the item at the given index in items.
 */
package dev.dalravex.chibifiles

class RecentItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
