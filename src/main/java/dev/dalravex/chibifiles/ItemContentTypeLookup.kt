package dev.dalravex.chibifiles

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * A null content type passes through; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
