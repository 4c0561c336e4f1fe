package dev.dalravex.chibifiles

/**
 * Maps a lazy-list index to the key computed for that entry.
 */
internal class VaultItemKey(
    private val key: (VaultEntry) -> Any,
    private val items: List<VaultEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
