/*
 * Computes a file checksum on the IO dispatcher, then clears the busy flag and either stores the
 * digest or posts an error message.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hashes [file] off the main thread and publishes the outcome to the panel. */
internal suspend fun runChecksum(
    file: File,
    algorithm: String,
    busy: MutableState<Boolean>,
    progress: MutableFloatState,
    sum: MutableState<String?>,
    vm: AppVm,
) {
    val result = withContext(Dispatchers.IO) { checksumOf(file, algorithm, busy, progress) }
    // The busy flag is cleared on success and on failure alike, before either outcome is
    // published.
    busy.value = false
    result.onSuccess { sum.value = it }
    result.exceptionOrNull()?.let {
        // An InterruptedException produces no message, while any other failure is shown with its
        // text.
        if (it !is InterruptedException) {
            vm.setMessage(T.s(R.string.s_168, it.message))
        }
    }
}
