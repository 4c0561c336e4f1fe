/*
 * Row rename callback passed to FileRow: sets the rename target and seeds newName with its name.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal fun startRenameRow(
    item: FileItem,
    renameTarget: MutableState<FileItem?>,
    newName: MutableState<String>,
): () -> Unit = {
    renameTarget.value = item
    newName.value = item.name
}
