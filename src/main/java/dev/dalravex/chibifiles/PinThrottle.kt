package dev.dalravex.chibifiles

/**
 * Pure PIN-guess backoff: [FREE] attempts without delay, then a delay
 * taken from the step table, capped at its last entry.
 */
object PinThrottle {
    const val FREE = 5
    private val STEPS_MS = longArrayOf(30_000L, 60_000L, 5 * 60_000L, 15 * 60_000L, 60 * 60_000L)

    /** Wrong guesses still allowed before the first penalty. */
    fun attemptsLeft(fails: Int) = (FREE - fails).coerceAtLeast(0)

    /** Lockout to arm after the failure that brings [fails] total wrong
     *  guesses; 0 while still inside the free allowance. */
    fun delayFor(fails: Int): Long = when {
        fails < FREE -> 0L
        else -> STEPS_MS[minOf(fails - FREE, STEPS_MS.size - 1)]
    }
}
