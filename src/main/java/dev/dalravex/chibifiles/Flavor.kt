package dev.dalravex.chibifiles

/** Process-wide flag that switches the apps features on or off. */
object Flavor {
    @Volatile var appsFeatures: Boolean = true
}
