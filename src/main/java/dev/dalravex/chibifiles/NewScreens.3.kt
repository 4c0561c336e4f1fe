package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Small state helpers for the text editor screen, and the coroutine that saves its text to a file.
private fun Loaded(state: MutableState<TextFiles.Loaded>): TextFiles.Loaded = state.value

private fun EditorText(state: MutableState<String>): String = state.value

private fun getSavedText(state: MutableState<String>): String = state.value

private fun setSavedText(state: MutableState<String>, value: String) { state.value = value }

internal fun saveText(
    scope: CoroutineScope,
    file: File,
    text: MutableState<String>,
    vm: AppVm,
    savedText: MutableState<String>,
    after: () -> Unit = {},
) {
    scope.launch {
        // The write runs on the IO dispatcher so the calling thread is not blocked, and its Result
        // is checked below instead of throwing.
        val r = withContext(Dispatchers.IO) { saveTextFile(file, text) }
        if (r.isSuccess) {
            setSavedText(savedText, EditorText(text))
            vm.setMessage(T.s(R.string.s_397))
            // Runs only after a successful write, so a follow-up such as leaving the screen never
            // happens when saving failed.
            after()
        }
        // On failure savedText is left as it was, and only the error message is shown.
        r.exceptionOrNull()?.let { vm.setMessage(T.s(R.string.s_398, it.message)) }
    }
}

private fun isSearching(state: MutableState<Boolean>): Boolean = state.value

private fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// With unsaved changes, raise the confirmation flag instead of leaving the screen.
internal fun guardedExit(dirty: Boolean, vm: AppVm, state: MutableState<Boolean>) {
    if (dirty) setSearching(state, true) else vm.back()
}
