package dev.dalravex.chibifiles

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

private fun readLong(state: MutableLongState): Long = state.longValue

private fun readInt(state: MutableIntState): Int = state.intValue

internal fun readText(state: MutableState<String>): String = state.value

private fun readName(state: MutableState<String>): String = state.value

internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFloat(state: MutableFloatState): Float = state.floatValue

private fun readPath(state: MutableState<String>): String = state.value

private fun setStateText(state: MutableState<String>, value: String) { state.value = value }

private fun <T> setStateValue(state: MutableState<T>, value: T) { state.value = value }

private fun setFloatValue(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun applyTextReset(
    text: String,
    input: MutableState<String>,
    resultOut: MutableState<String?>
) {
    setStateText(input, text)
    setStateValue(resultOut, null)
}

// Hashes the file with the chosen algorithm, reporting progress and the hex result.
private fun propsScreenTask(
    target: File,
    input: String,
    busy: MutableState<Boolean>,
    fraction: MutableFloatState,
    resultOut: MutableState<String?>,
    vm: AppVm
): suspend CoroutineScope.() -> Unit = {
    try {
        val hex = withContext(Dispatchers.IO) {
            val digest = MessageDigest.getInstance(input)
            // Floor of 1 avoids dividing by zero; an empty file never enters the update below, so
            // its fraction stays at the 0 set at launch.
            val total = target.length().coerceAtLeast(1L)
            var done = 0L
            target.inputStream().use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = stream.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                    done += n
                    // Written once per 64 KiB chunk; a 200 KiB file reports 0.32, 0.64, 0.96, then
                    // 1.0.
                    fraction.floatValue = done.toFloat() / total
                }
            }
            // Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest yields 64
            // characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        resultOut.value = hex
    } catch (e: Exception) {
        // An unknown algorithm name or an unreadable file ends here, and resultOut stays null.
        vm.setMessage(e.toString())
    } finally {
        // Cleared in finally so a failed hash still re-enables the UI.
        busy.value = false
    }
}

private fun launchPropsTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    resultOut: MutableState<String?>,
    fraction: MutableFloatState,
    input: MutableState<String>,
    target: File,
    vm: AppVm
) {
    // Reset before launching so no stale result or progress shows while the new hash runs.
    writeFlag(busy, true)
    setStateValue(resultOut, null)
    setFloatValue(fraction, 0f)
    // The algorithm name is read once here; later edits to input do not affect a running hash.
    scope.launch(
        block = propsScreenTask(
            target = target,
            input = readText(state = input),
            busy = busy,
            fraction = fraction,
            resultOut = resultOut,
            vm = vm
        )
    )
}

private fun copyAndNotify(ctx: Context, text: String, vm: AppVm, input: MutableState<String>) {
    copyText(ctx, readText(input), text)
    vm.setMessage(T.s(R.string.s_425))
}

internal fun permColor(g: PermGroup): Color = when (g) {
    PermGroup.CAMERA -> Color(0xFFE57373)
    PermGroup.MIC -> Color(0xFFFFB74D)
    PermGroup.LOCATION -> Color(0xFF64B5F6)
    PermGroup.CONTACTS -> Color(0xFF81C784)
    PermGroup.SMS -> Color(0xFFBA68C8)
    PermGroup.PHONE -> Color(0xFF4DD0E1)
    PermGroup.STORAGE -> Color(0xFFA1887F)
    PermGroup.CALENDAR -> Color(0xFFF06292)
    PermGroup.BODY -> Color(0xFFAED581)
    PermGroup.NEARBY -> Color(0xFF9575CD)
}
