package dev.dalravex.chibifiles

/**
 * Applies contentType to the element at index p1, which must be within items.
 */
private class SearchItemContentType(private val contentType: (Any?) -> Any, private val items: List<Any?>) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(p1: kotlin.Int): kotlin.Any? {
        return contentType(items[p1])
    }
}
