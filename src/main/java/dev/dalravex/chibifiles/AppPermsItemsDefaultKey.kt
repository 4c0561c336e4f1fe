/*
 * Key function that returns null for every item, so it supplies no key.
 */
package dev.dalravex.chibifiles

private object AppPermsItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
