/*
 * Passes the entry captured at construction to f.vaultOpen when invoked.
 */
package dev.dalravex.chibifiles

internal class VaultOpenAction(
    private val f: Features,
    private val entry: VaultEntry,
) : () -> Unit {
    override fun invoke(): Unit {
        f.vaultOpen(entry)
    }
}
