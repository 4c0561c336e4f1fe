package dev.dalravex.chibifiles

/** Verrou automatique après inactivité (au-delà d'un délai en arrière-plan). */
object AutoLock {
    /** Durées proposées (minutes). 0 = immédiat (dès qu'on quitte l'app). */
    val OPTIONS = listOf(0, 1, 5, 15)

    /**
     * 0 gets its own label; other values pass the minute count to the string.
     */
    fun label(m: Int): String = if (m == 0) T.s(R.string.s_609) else T.s(R.string.s_610, m)

    /** Faut-il verrouiller ? background >0, et absent depuis >= minutes. */
    fun shouldLock(backgroundAt: Long, now: Long, minutes: Int): Boolean =
        backgroundAt > 0 && (now - backgroundAt) >= minutes * 60_000L
}
