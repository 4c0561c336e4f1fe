/*
 * Returns a null content type for every crumb index; an out-of-range index throws.
 */
package dev.dalravex.chibifiles

internal class BreadcrumbContentType(
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
