package dev.dalravex.chibifiles

// Content type provider for the EpubScreen chapter list; every item has no content type
internal class ItemsIndexedContentType(private val items: List<Readers.Chapter>) : Function1<Int, Any?> {
    override fun invoke(
        index: Int
    ): Any? {
        // The read only enforces the bounds check; its value is discarded.
        items[index]
        return null
    }
}
