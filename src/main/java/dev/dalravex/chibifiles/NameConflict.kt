/*
 * Four ways to settle a name clash, one of which is asking.
 */
package dev.dalravex.chibifiles

enum class NameConflict { ASK, REPLACE, SKIP, RENAME }
