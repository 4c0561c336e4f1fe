package dev.dalravex.chibifiles

/** Maps a list index to `key(items[index])`. */
internal class ItemsKeyOf(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, as List.get does.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
