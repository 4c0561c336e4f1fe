/*
 * The two display layouts, which are stored by name in the settings.
 */
package dev.dalravex.chibifiles

enum class ViewMode { LIST, GRID }
