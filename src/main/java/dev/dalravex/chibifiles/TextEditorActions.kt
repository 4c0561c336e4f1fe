/*
 * Editor toolbar actions: a save button shown only for a loaded, writable file and enabled only
 * when dirty, plus a button that opens the path externally.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.TextEditorActions(
    scope: CoroutineScope,
    file: File,
    text: MutableState<String>,
    saved: MutableState<String>,
    vm: AppVm,
    dirty: Boolean,
    path: String,
    loaded: MutableState<TextFiles.Loaded?>,
    pal: Pal,
) {
    // While loading is null, no save button appears.
    val l = loaded.value
    if (l != null && !l.readOnly) {
        IconButton(onClick = { saveText(scope, file, text, vm, saved) }, modifier = Modifier.testTag("textSave"), enabled = dirty) {
            // Accent tint marks unsaved changes; sub tint shows nothing to save.
            Icon(Icons.Default.Save, T.s(R.string.text_save), tint = if (dirty) pal.accent else pal.sub)
        }
    }
    // Always shown, even before loading or when read-only.
    IconButton(onClick = { vm.openExternal(path) }) {
        Icon(Icons.Default.Apps, T.s(R.string.s_026), tint = pal.text)
    }
}
