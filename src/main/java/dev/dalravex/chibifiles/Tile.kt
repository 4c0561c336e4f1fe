package dev.dalravex.chibifiles

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A home screen tile: its id, title, icon and what a tap opens.
 */
internal data class Tile(val id: String, val title: String, val icon: ImageVector, val onClick: () -> Unit)
