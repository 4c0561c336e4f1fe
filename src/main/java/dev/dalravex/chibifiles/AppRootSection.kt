/*
 * Composes the app's root column with a busy bar, the archive dialogs, an action sheet host, three
 * APK alert dialogs and a banner, all driven by state on the shared AppVm. Each APK dialog is
 * shown only while its vm field is set: apksWarning or apkUnavailablePath is non-null, or
 * apkPermDialog is true. Tapping outside a dialog clears that field, so the dialog is gone on the
 * next recomposition. Children are emitted top to bottom, which places the banner last.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Root [Column] of [AppRoot] hosting the busy bar, the overlay dialogs and the banner. */
class AppRootSection(private val pal: Pal, private val vm: AppVm) {
  /** The overlays + banner. */
  @Composable operator fun invoke() {
      // Padding comes before background, so pal.bg fills only the area inside the navigation-bar
      // inset.
      Column(
        Modifier
          .navigationBarsPadding()
          .background(pal.bg)) {
        // busy bar
        BusyBar(vm)
        // ── Archive & ZIP dialogs ──
        ArchiveDialogs(vm)
        ActionSheetHost(vm)
        // ── APK warning ──
        vm.apksWarning?.let { (entry, isOpen) ->
          AlertDialog(
            onDismissRequest = { vm.apksWarning = null },
            confirmButton = {
              ApkWarningConfirm(vm, entry, isOpen)
            },
            dismissButton = {
              ApkWarningDismiss(vm)
            },
            title = { ApkWarningTitle() },
            text = {
              ApkWarningText(entry)
            },
          )
        }
        // ── APK unavailable ──
        vm.apkUnavailablePath?.let { targetPath ->
          AlertDialog(
            onDismissRequest = { vm.apkUnavailablePath = null },
            confirmButton = {
              ApkUnavailableConfirm(vm, targetPath)
            },
            dismissButton = {
              ApkUnavailableDismiss(vm, targetPath)
            },
            title = { ApkUnavailableTitle(targetPath) },
            text = { ApkUnavailableText() },
          )
        }
        // ── APK install permission modal ──
        if (vm.apkPermDialog) {
          // Outside dismissal and the cancel button both clear apkPermDialog and pendingApk
          // together, so a cancelled request leaves no APK queued.
          AlertDialog(
            onDismissRequest = {
              vm.apkPermDialog = false
              vm.pendingApk = null
            },
            confirmButton = {
              TextButton(
                onClick = { vm.openUnknownSourcesSettings() },
                modifier = Modifier.testTag("apkPermOpen"),
              ) { ApkPermOpenLabel() }
            },
            dismissButton = {
              TextButton(onClick = {
                vm.apkPermDialog = false
                vm.pendingApk = null
              }) {
                ApkPermCancelLabel()
              }
            },
            title = { ApkPermTitle() },
            text  = {
              ApkPermText()
            },
          )
        }
        // The AlertDialogs open in their own dialog windows and take no column space, so the
        // banner sits directly below the earlier content.
        AdBanner()
      }
  }
}
