/*
 * Turns a per-entity contentType lambda into a lookup by index; an index outside items throws.
 */
package dev.dalravex.chibifiles

class TrashItemsContentType(private val contentType: (TrashEntity) -> Any?, private val items: List<TrashEntity>) : (Int) -> Any? { override fun invoke(index: Int): Any? { return contentType(items[index]) } }
