/*
 * Builds each crumb's lazy-list key by passing its index and pair to key.
 */
package dev.dalravex.chibifiles

internal class BreadcrumbKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
