/*
 * A per-item function that ignores its argument and always returns null.
 */
package dev.dalravex.chibifiles

private object MediaGridNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
