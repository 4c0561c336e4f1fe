package dev.dalravex.chibifiles

// Item key provider for the EpubScreen chapter list
internal class ItemsIndexedKey(private val key: (Int, Readers.Chapter) -> Any, private val items: List<Readers.Chapter>) : Function1<Int, Any> {
    override fun invoke(
        index: Int
    ): Any {
        // Passes both position and chapter; index must be within items.
        return key(index, items[index])
    }
}
