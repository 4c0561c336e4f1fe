/*
 * Value type pairing a list of path strings with a cut flag; equality compares both.
 */
package dev.dalravex.chibifiles

data class Clipboard(val paths: List<String>, val cut: Boolean)
