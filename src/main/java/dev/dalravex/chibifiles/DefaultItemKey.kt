package dev.dalravex.chibifiles

/** Per-item lambda that yields `null` for every item. */
private object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based identity.
     */
    override fun invoke(item: Any?): Any? = null
}
