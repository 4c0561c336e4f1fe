package dev.dalravex.chibifiles

/** Returns null for every item. */
internal val ItemsNoKey: (FileItem) -> Nothing? = { null }
