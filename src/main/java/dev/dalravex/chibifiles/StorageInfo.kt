/*
 * Holds one path's total and free bytes; used never drops below zero and usedPct stays within 0 to
 * 100.
 */
package dev.dalravex.chibifiles

data class StorageInfo(val path: String, val total: Long, val free: Long) {
    val used: Long get() = (total - free).coerceAtLeast(0)
    val usedPct: Int get() = if (total > 0) ((used * 100) / total).toInt().coerceIn(0, 100) else 0
}
