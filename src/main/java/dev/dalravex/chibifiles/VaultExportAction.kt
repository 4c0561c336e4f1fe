package dev.dalravex.chibifiles

internal class VaultExportAction(
    private val f: Features,
    private val entry: VaultEntry,
) : () -> Unit {
    /**
     * Exports the entry captured at construction, through f, under the busy bar; the list then reloads.
     */
    override fun invoke(): Unit {
        f.runBusy(T.s(R.string.s_144)) { _, _ -> f.vaultExport(entry).also { f.vaultLoad() } }
    }
}
