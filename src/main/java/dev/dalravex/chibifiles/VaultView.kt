package dev.dalravex.chibifiles

import java.io.File

/** Decrypt a vault file into the view folder for viewing. Clears the
 *  previous view copies first. Returns the plain file. */
fun Features.openVaultView(entry: VaultEntry): Result<File> =
    runCatching {
        vault.clearViews()
        // Letters and digits only, at most five, lowercased; no dot gives "bin", and "a.Tar.GZ"
        // gives "gz".
        val ext = entry.name.substringAfterLast('.', "bin").lowercase().filter { it.isLetterOrDigit() }.take(5)
        val plain = File(vault.viewDir(), entry.id + "." + ext)
        vault.decryptTo(entry.id, plain)
        plain
    }
