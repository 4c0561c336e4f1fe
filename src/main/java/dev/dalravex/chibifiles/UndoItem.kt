package dev.dalravex.chibifiles

/** One step of an undo entry: [a] is the original path, [b] where it went (a path, or a trash id). */
data class UndoItem(val a: String, val b: String)
