package dev.dalravex.chibifiles

/** Maps a row index to the content type of the entry at that index. */
internal fun UndoItemContentType(
    contentType: (UndoEntry) -> Any?,
    items: List<UndoEntry>
): ((Int) -> Any?) = { contentType(items[it]) }
