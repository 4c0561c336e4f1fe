package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File

/** Hashes [file], updating the panel's progress; returns the digest or the failure. */
internal fun checksumOf(
    file: File,
    algorithm: String,
    busy: MutableState<Boolean>,
    progress: MutableFloatState,
): Result<String> = runCatching {
    // Clearing busy acts as the cancel check; a zero total reports 0 instead of NaN.
    Checksums.of(file, algorithm, { !busy.value }) { done, total ->
        progress.floatValue = if (total > 0) done.toFloat() / total else 0f
    }
}
