/*
 * Holds one file offered for cleaning, with an optional group label.
 */
package dev.dalravex.chibifiles

data class CleanItem(
    val path: String, val name: String,
    val size: Long, val modified: Long, val group: String = ""
)
