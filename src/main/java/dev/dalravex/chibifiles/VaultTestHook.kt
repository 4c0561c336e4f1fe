package dev.dalravex.chibifiles

import javax.crypto.SecretKey

/**
 * Test injection point for supplying a key.
 */
object VaultTestHook {
    /** null when no key is injected. */
    var key: (() -> SecretKey)? = null
}
