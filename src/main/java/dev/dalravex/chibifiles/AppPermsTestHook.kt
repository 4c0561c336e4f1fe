package dev.dalravex.chibifiles

/** Holder for a preset app permission list. */
object AppPermsTestHook {
    /**
     * Null means no preset list is held.
     */
    var preset: List<AppPermEntry>? = null
}
