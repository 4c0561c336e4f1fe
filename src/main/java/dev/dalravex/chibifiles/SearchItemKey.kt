package dev.dalravex.chibifiles

/**
 * Applies key to the element at index p1, which must be within items.
 */
private class SearchItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
    override fun invoke(p1: kotlin.Int): kotlin.Any? {
        return key(items[p1])
    }
}
