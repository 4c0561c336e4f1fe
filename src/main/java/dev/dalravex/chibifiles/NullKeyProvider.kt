package dev.dalravex.chibifiles

// Default per-item provider: every item maps to null.
private class NullKeyProvider : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override operator fun invoke(item: Any?): Any? = null
}
