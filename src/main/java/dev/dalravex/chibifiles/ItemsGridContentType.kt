package dev.dalravex.chibifiles

/** Maps a grid index to `contentType(items[index])`. */
internal class ItemsGridContentType(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, as List.get does.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
