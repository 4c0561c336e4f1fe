package dev.dalravex.chibifiles

/** Returns null for every grid item. */
internal val ItemsGridNoKey: (FileItem) -> Nothing? = { null }
