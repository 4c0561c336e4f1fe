package dev.dalravex.chibifiles

// Outcome of a delete request.
sealed class DelResult {
    data class Ok(val count: Int) : DelResult()
    /**
     * Declined carries no count or message, unlike Ok and Error.
     */
    data object Declined : DelResult()
    data class Error(val message: String) : DelResult()
}
