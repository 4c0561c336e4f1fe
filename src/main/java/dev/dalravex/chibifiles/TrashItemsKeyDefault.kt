/*
 * A key function that ignores its argument and always returns null.
 */
package dev.dalravex.chibifiles

class TrashItemsKeyDefault : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? { return null } }
