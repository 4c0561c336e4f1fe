package dev.dalravex.chibifiles

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * A null content type passes through; p1 outside items throws.
     */
    override operator fun invoke(p1: Int): Any? = contentType(items[p1])
}
