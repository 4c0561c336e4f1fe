package dev.dalravex.chibifiles

import java.util.concurrent.atomic.AtomicBoolean

// Flag that the installed-app list needs reloading.
object AppsRefreshBus {
    /**
     * getAndSet reads and clears in one step, so a concurrent mark isn't lost.
     */
    private val dirty = AtomicBoolean(false)

    /** Sets the flag. */
    fun mark() {
        dirty.set(true)
    }

    /** True if the flag was set since the last call; clears the flag. */
    fun consume(): Boolean = dirty.getAndSet(false)
}
