package dev.dalravex.chibifiles

/** Maps a grid index to `key(items[index])`. */
internal class ItemsGridKeyOf(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException, as List.get does.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
