package dev.dalravex.chibifiles

/**
 * Adapts a per-entry contentType lambda into the index-based form lazy lists take.
 */
internal class VaultItemContentType(
    private val contentType: (VaultEntry) -> Any?,
    private val items: List<VaultEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
