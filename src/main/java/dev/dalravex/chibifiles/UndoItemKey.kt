package dev.dalravex.chibifiles

/** Maps a row index to the key of the entry at that index. */
internal fun UndoItemKey(key: (UndoEntry) -> Any, items: List<UndoEntry>): ((Int) -> Any) =
    { key(items[it]) }
