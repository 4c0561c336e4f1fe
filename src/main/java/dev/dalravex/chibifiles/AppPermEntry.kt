/*
 * Holds one app's package, label, system flag and granted permission groups.
 */
package dev.dalravex.chibifiles

data class AppPermEntry(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
    val groups: Set<PermGroup>,
)
