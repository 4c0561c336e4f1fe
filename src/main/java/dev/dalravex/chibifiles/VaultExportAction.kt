package dev.dalravex.chibifiles

internal class VaultExportAction(
    private val f: Features,
    private val entry: VaultEntry,
) : () -> Unit {
    /**
     * Exports the entry captured at construction, through f.
     */
    override fun invoke(): Unit {
        f.vaultExport(entry)
    }
}
