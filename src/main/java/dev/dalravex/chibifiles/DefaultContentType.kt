package dev.dalravex.chibifiles

/** Per-item lambda that yields `null` for every item. */
private object DefaultContentType : (Any?) -> Any? {
    /**
     * A null content type puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
