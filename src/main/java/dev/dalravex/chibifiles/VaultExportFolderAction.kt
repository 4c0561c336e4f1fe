/*
 * Calls f.vaultExportFolder with the captured top each time it is invoked.
 */
package dev.dalravex.chibifiles

internal class VaultExportFolderAction(
    private val f: Features,
    private val top: String,
) : () -> Unit {
    override fun invoke(): Unit {
        f.vaultExportFolder(top)
    }
}
