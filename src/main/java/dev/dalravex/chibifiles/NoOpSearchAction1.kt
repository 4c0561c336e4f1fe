package dev.dalravex.chibifiles

/**
 * Callback that does nothing, where an action is required.
 */
private object NoOpSearchAction1 : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {}
}
