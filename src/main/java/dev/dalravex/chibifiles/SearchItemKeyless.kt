/*
 * A single function object that maps every item to null, whatever its value.
 */
package dev.dalravex.chibifiles

private object SearchItemKeyless : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
