package dev.dalravex.chibifiles

/**
 * An entry in the vault index.
 *
 * @param folder normalized path ("" = root, e.g. "Documents" or "Projects").
 */
data class VaultEntry(val id: String, val name: String, val size: Long, val addedAt: Long,
                      val folder: String = "") {
    /** First segment of the folder path. */
    val topFolder: String get() = folder.substringBefore('/')
}
