/*
 * Keys a file list can be sorted by.
 */
package dev.dalravex.chibifiles

enum class SortBy { NAME, DATE, SIZE, TYPE }
