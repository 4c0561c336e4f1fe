/*
 * Returns a handler that swaps page i with the page above it; at index 0 it does nothing.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

internal fun movePageUp(i: Int, pages: SnapshotStateList<File>): () -> Unit = { if (i > 0) { val p = pages.removeAt(i); pages.add(i - 1, p) } }
