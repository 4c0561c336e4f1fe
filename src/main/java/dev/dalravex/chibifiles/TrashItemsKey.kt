/*
 * Maps a list index to a key by applying the key lambda to items[index].
 */
package dev.dalravex.chibifiles

class TrashItemsKey(private val key: (TrashEntity) -> Any, private val items: List<TrashEntity>) : (Int) -> Any { override fun invoke(index: Int): Any { return key(items[index]) } }
