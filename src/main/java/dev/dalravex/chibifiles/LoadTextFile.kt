/*
 * Loads a text file; any Throwable becomes an empty-text Loaded carrying the exception message.
 */
package dev.dalravex.chibifiles

import java.io.File

internal suspend fun loadTextFile(file: File): TextFiles.Loaded =
    try {
        TextFiles.load(file)
    } catch (e: Throwable) {
        TextFiles.Loaded("", true, T.s(R.string.s_195, e.message))
    }
