/*
 * Turns a per-item key lambda into an index-based lookup over items.
 */
package dev.dalravex.chibifiles

private class MediaGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override operator fun invoke(i: Int) = key(items[i])
}
