package dev.dalravex.chibifiles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------- text editor

// Accessors for the editor's state holders.
private fun MutableState<TextFiles.Loaded?>.get(): TextFiles.Loaded? = value
private fun <T> MutableState<T>.set(newValue: T) { value = newValue }
private fun MutableState<String>.text(): String = value
private fun MutableState<String>.savedText(): String = value
private fun MutableState<Boolean>.asking(): Boolean = value

@Composable
fun TextEditorScreen(vm: AppVm, path: String) {
    val pal = LocalPal.current
    val file = remember(path) { File(path) }
    val loadedS = remember(path) { mutableStateOf<TextFiles.Loaded?>(null) }
    val textS = remember(path) { mutableStateOf("") }
    val savedTextS = remember(path) { mutableStateOf("") }
    val askLeaveS = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on path, so the file reloads when the path changes; the read runs on the IO dispatcher
    // to keep it off the UI thread.
    LaunchedEffect(path) {
        val loadedNow = withContext(Dispatchers.IO) { loadTextFile(file) }
        loadedS.set(loadedNow)
        textS.set(loadedNow.text)
        savedTextS.set(loadedNow.text)
    }

    // Not dirty while loading (loaded is null) or when read-only, so Back never asks in those
    // cases.
    val dirty = loadedS.get()?.let { !it.readOnly && textS.text() != savedTextS.savedText() } ?: false

    Column(
        Modifier.fillMaxSize().testTag("textEditor"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(file.name + if (dirty) " •" else "",
            onBack = { guardedExit(dirty, vm, askLeaveS) },
            actions = { TextEditorActions(scope, file, textS, savedTextS, vm, dirty, path, loadedS, pal) })
        loadedS.get()?.note?.let {
            Text(it, Modifier.padding(horizontal = 12.dp, vertical = 4.dp).testTag("textNote"), color = pal.sub, fontSize = 12.sp)
        }
        if (loadedS.get() == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = pal.accent)
        } else {
            val monoStyle = LocalTextStyle.current.copy(
                color = pal.text, fontSize = 13.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace
            )
            OutlinedTextField(
                value = textS.text(), onValueChange = { if (loadedS.get()?.readOnly == false) textS.set(it) },
                modifier = Modifier.fillMaxSize().padding(8.dp).testTag("textField"),
                readOnly = loadedS.get()?.let { it.readOnly } ?: true, textStyle = monoStyle,
            )
        }
    }
    BackHandler(dirty) { askLeaveS.set(true) }
    if (askLeaveS.asking()) {
        AlertDialog(onDismissRequest = { askLeaveS.set(false) }, title = { Text(T.s(R.string.text_unsaved)) }, text = null,
            confirmButton = { TextButton(onClick = {
                askLeaveS.set(false)
                saveText(scope, file, textS, vm, savedTextS) { vm.back() }
            }, modifier = Modifier.testTag("textLeaveSave")) { Text(T.s(R.string.text_save)) } },
            dismissButton = { TextButton(onClick = { askLeaveS.set(false); vm.back() }, modifier = Modifier.testTag("textDiscard")) {
                Text(T.s(R.string.text_discard))
            } })
    }
}

private fun save(
    scope: CoroutineScope,
    file: File,
    textS: MutableState<String>,
    vm: AppVm,
    savedTextS: MutableState<String>,
    onDone: () -> Unit,
) {
    scope.launch {
        // A failed write becomes false instead of throwing, so the coroutine goes on to warn.
        val ok = withContext(Dispatchers.IO) { runCatching { file.writeText(textS.text()) }.isSuccess }
        // After a successful write the saved copy is updated before onDone runs, so the text
        // counts as clean. On failure the screen stays open with a warning.
        if (ok) { savedTextS.set(textS.text()); onDone() } else vm.warn("couldn't save ${file.name}")
    }
}
