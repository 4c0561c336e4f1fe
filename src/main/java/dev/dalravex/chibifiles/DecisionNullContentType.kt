/*
 * Content-type lambda that returns null for every item, so all items share one content type.
 */
package dev.dalravex.chibifiles

private val decisionNullContentType: (Any?) -> Nothing? = { null }
