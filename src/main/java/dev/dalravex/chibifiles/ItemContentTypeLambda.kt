/*
 * Builds a content-type lambda that reads items[it], so a bad index throws, and then returns null.
 */
package dev.dalravex.chibifiles

internal fun itemContentTypeLambda(items: List<Any>): (Int) -> Any? = { items[it]; null }
