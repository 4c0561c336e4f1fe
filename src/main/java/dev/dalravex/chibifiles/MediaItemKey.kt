/*
 * Adapts a two-argument key function and a list into index-based lambdas for a lazy list. The
 * content-type adapter always returns null.
 */
package dev.dalravex.chibifiles

internal class MediaItemKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

internal class MediaItemContentType(private val items: List<MediaEntry>) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        items[i]
        return null // items carry no content type
    }
}
