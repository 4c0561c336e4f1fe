package dev.dalravex.chibifiles

import java.io.File

/** Move a vault file back to /Download and drop it from the vault. */
fun Features.vaultExport(entry: VaultEntry): String {
    val dir = File(FileOps.primaryStorage(), "Download").apply { mkdirs() }
    val target = Zipper.uniqueTarget(dir, entry.name)
    // Export runs before remove, so a failed export leaves the entry in the vault.
    vault.export(entry.id, target)
    vault.remove(entry.id)
    return T.s(R.string.s_201, target.name)
}
