package dev.dalravex.chibifiles

/** Kinds of reversible operation. */
enum class UndoType { RENAME, MOVE, TRASH }
