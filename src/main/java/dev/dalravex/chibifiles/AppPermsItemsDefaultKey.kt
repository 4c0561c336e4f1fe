package dev.dalravex.chibifiles

private object AppPermsItemsDefaultKey : (Any) -> Any? {
    /**
     * Always returns null, whatever item it is given.
     */
    override fun invoke(p1: Any): Any? = null
}
