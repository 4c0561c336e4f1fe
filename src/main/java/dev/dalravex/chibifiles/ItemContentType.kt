/*
 * Turns a per-item content-type function into a by-index lookup over the items list.
 */
package dev.dalravex.chibifiles

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
