package dev.dalravex.chibifiles

// Итог анализа по классам.
data class StorageReport(val total: Long, val parts: Map<StorageCat, Long>, val appsKnown: Boolean)
