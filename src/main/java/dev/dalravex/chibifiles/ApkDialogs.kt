/*
 * Buttons and texts for the APK dialogs, all drawn from string resources. The buttons of the .apks
 * warning and of the refused-file prompt close their dialog by setting the matching AppVm field to
 * null. The permission pieces are plain labels.
 */
package dev.dalravex.chibifiles

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

// Parts of the APK dialogs that AppRootSection shows.

/** Streams the .apks into an install session; the system answers through ApksStatusReceiver. */
@Composable
fun ApkWarningConfirm(vm: AppVm, entry: String, src: String) {
    // The warning is cleared before the install starts, so the dialog closes at once while
    // streaming runs on the IO dispatcher.
    TextButton(onClick = {
        vm.apksWarning = null
        vm.scope.launch(Dispatchers.IO) {
            ApksInstaller.install(vm.ctx) {
                if (src.startsWith("content://")) vm.ctx.contentResolver.openInputStream(android.net.Uri.parse(src))!!
                else File(src).inputStream()
            }
        }
    }, Modifier.testTag("apksInstall")) { Text(T.s(R.string.s_021)) }
}

@Composable
fun ApkWarningDismiss(vm: AppVm) {
    TextButton(onClick = { vm.apksWarning = null }) { Text(T.s(R.string.cancel_action)) }
}

@Composable fun ApkWarningTitle() = Text(T.s(R.string.apk_warn_title))
@Composable fun ApkWarningText(entry: String) = Text(T.s(R.string.apk_warn_text, entry))

/** Opens the refused file as an ordinary file. */
@Composable
fun ApkUnavailableConfirm(vm: AppVm, path: String) {
    // Closes the prompt, then opens the same path outside the app.
    TextButton(onClick = { vm.apkUnavailablePath = null; vm.openExternal(path) }, Modifier.testTag("apkOpenAsFile")) {
        Text(T.s(R.string.s_017))
    }
}

@Composable
fun ApkUnavailableDismiss(vm: AppVm, path: String) {
    TextButton(onClick = { vm.apkUnavailablePath = null }) { Text(T.s(R.string.cancel_action)) }
}

/**
 * Only the file name is shown, so /sdcard/Download/a.apk gives a.apk.
 */
@Composable fun ApkUnavailableTitle(path: String) = Text(T.s(R.string.apk_unavail_title, File(path).name))
@Composable fun ApkUnavailableText() = Text(T.s(R.string.apk_unavail_text))
@Composable fun ApkPermOpenLabel() = Text(T.s(R.string.s_005))
@Composable fun ApkPermCancelLabel() = Text(T.s(R.string.cancel_action))
@Composable fun ApkPermTitle() = Text(T.s(R.string.apk_perm_title))
@Composable fun ApkPermText() = Text(T.s(R.string.apk_perm_text))
