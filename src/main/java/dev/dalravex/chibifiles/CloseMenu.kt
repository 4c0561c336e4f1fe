/*
 * Builds a callback that hides a menu by setting its state false.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState

internal fun closeMenu(menuState: MutableState<Boolean>): () -> Unit = { menuState.value = false }
