package dev.dalravex.chibifiles

/** Gives no content type for any row. */
internal fun UndoNoKey(): (Any?) -> Any? = { null }
