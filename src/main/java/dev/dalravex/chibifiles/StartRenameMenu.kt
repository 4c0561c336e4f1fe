/*
 * Context-menu rename callback: sets the item as rename target and seeds newName with its name.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal fun startRenameMenu(
    item: FileItem,
    renameTarget: MutableState<FileItem?>,
    newName: MutableState<String>,
): () -> Unit = {
    renameTarget.value = item
    newName.value = item.name
}
