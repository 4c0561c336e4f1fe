/*
 * Ascending or descending order for a sort.
 */
package dev.dalravex.chibifiles

enum class SortDir { ASC, DESC }
