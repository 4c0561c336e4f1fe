/*
 * Holds one recorded reversible operation and derives its display title from the type: the first
 * item's file names when there is one item, otherwise the item count.
 */
package dev.dalravex.chibifiles

import java.io.File

/** One recorded reversible operation. */
data class UndoEntry(
    val id: Long,
    val type: UndoType,
    val time: Long,
    val items: List<UndoItem>,                 // reversed in order on undo
) {
    val title: String
        get() = when (type) {
            // Rename shows both names, taken from the first item's a and b paths.
            UndoType.RENAME -> T.s(R.string.s_600, File(items.first().a).name, File(items.first().b).name)
            UndoType.MOVE   -> if (items.size == 1) T.s(R.string.s_601, File(items.first().a).name)
                               else T.s(R.string.s_601, items.size)
            UndoType.TRASH  -> if (items.size == 1) T.s(R.string.s_038, File(items.first().a).name)
                               else T.s(R.string.s_038, items.size)
        }
}
