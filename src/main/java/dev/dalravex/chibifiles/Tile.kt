package dev.dalravex.chibifiles

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so it is usable only inside this file.
 */
private data class Tile(val id: String, val title: String, val icon: ImageVector, val onClick: () -> Unit)
