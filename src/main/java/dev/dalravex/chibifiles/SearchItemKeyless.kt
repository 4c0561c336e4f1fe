package dev.dalravex.chibifiles

/**
 * Key function that returns null for every element.
 */
private object SearchItemKeyless : kotlin.Function1<kotlin.Any?, kotlin.Nothing?> {
    override fun invoke(p1: kotlin.Any?): kotlin.Nothing? {
        return null
    }
}
