/*
 * Returns a click handler that removes page i from the list and deletes its file.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

internal fun deletePage(pages: SnapshotStateList<File>, i: Int): () -> Unit = { pages.removeAt(i).delete() }
