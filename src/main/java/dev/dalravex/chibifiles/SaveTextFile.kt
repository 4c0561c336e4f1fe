/*
 * Saves the editor text to a file, turning any Throwable into a failed Result instead of throwing.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun saveTextFile(file: File, text: MutableState<String>): Result<Unit> =
    try {
        TextFiles.save(file, text.value)
        Result.success(Unit)
    } catch (e: Throwable) {
        Result.failure(e)
    }
