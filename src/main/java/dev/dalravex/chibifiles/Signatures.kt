package dev.dalravex.chibifiles

object Signatures {
    // Compares both sets case-insensitively; an empty set on either side
    // never counts as the same signer.
    fun sameSigner(installed: Set<String>, apk: Set<String>): Boolean {
        if (installed.isEmpty() || apk.isEmpty()) return false
        val i = installed.map { it.lowercase() }.toSet()
        val a = apk.map { it.lowercase() }.toSet()
        // Set equality means every signer must match, and a subset is not enough.
        return i == a
    }
}
