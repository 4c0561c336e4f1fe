/*
 * Maps an index to the key of items[index]; out-of-range indices throw.
 */
package dev.dalravex.chibifiles

private class AppPermsItemsKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
