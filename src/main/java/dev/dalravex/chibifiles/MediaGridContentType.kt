/*
 * Turns a per-item content-type lambda into an index-based lookup over items.
 */
package dev.dalravex.chibifiles

private class MediaGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int) = contentType(items[i])
}
