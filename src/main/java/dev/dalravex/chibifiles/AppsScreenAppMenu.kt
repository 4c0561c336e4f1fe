/*
 * Fills a dropdown menu for one installed app with actions to launch it, open its info, share or
 * save its APK, and, for eligible apps, uninstall it. Each item first writes false to the
 * caller-owned menu state, which closes the dropdown, and then hands the package name or the whole
 * entry to the view model. Because the menu is closed before the view model call, it stays closed
 * even if that call throws. Item labels and icons are file-level lambdas, created once and reused
 * on every composition.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun ColumnScope.AppsScreenAppMenu(vm: AppVm, app: AppEntry, menu: MutableState<Boolean>) {
    DropdownMenuItem(
        text = launchText,
        onClick = {
            menu.value = false
            vm.launchApp(app.packageName)
        },
        leadingIcon = launchIcon,
    )
    DropdownMenuItem(
        text = appInfoText,
        onClick = {
            menu.value = false
            vm.appInfo(app.packageName)
        },
        leadingIcon = appInfoIcon,
    )
    // Share and save both pass the whole entry to exportApp, and only the flag tells them apart:
    // true here for sharing, false below for saving. This item has no leading icon.
    DropdownMenuItem(
        text = shareApkText,
        onClick = {
            menu.value = false
            vm.exportApp(app, true)
        },
        modifier = Modifier.testTag(tag = "shareApk"),
    )
    DropdownMenuItem(
        text = saveApkText,
        onClick = {
            menu.value = false
            vm.exportApp(app, false)
        },
        modifier = Modifier.testTag(tag = "saveApk"),
        leadingIcon = saveApkIcon,
    )
    // Only user apps other than this app itself can be uninstalled
    if (!app.isSystem && app.packageName != "dev.dalravex.chibifiles")
        // The test tag includes the package name, so each app's uninstall item gets its own tag.
        DropdownMenuItem(
            text = uninstallText,
            onClick = {
                menu.value = false
                vm.uninstallApp(app.packageName)
            },
            modifier = Modifier.testTag(tag = "uninstall_${app.packageName}"),
            leadingIcon = uninstallIcon,
        )
}

private val launchText: @Composable () -> Unit = { Text(T.s(R.string.s_017)) }
private val launchIcon: @Composable () -> Unit = { Icon(Icons.Default.PlayArrow, null) }
private val appInfoText: @Composable () -> Unit = { Text(T.s(R.string.apps_info)) }
private val appInfoIcon: @Composable () -> Unit = { Icon(Icons.Default.Info, null) }
private val shareApkText: @Composable () -> Unit = { Text(T.s(R.string.apps_share_apk)) }
private val saveApkText: @Composable () -> Unit = { Text(T.s(R.string.s_267)) }
/**
 * LocalPal is read where this icon is composed, so it uses the palette in effect at that point in
 * the tree.
 */
private val saveApkIcon: @Composable () -> Unit = { AppsScreenBackupIcon(LocalPal.current) }
private val uninstallText: @Composable () -> Unit = { Text(T.s(R.string.apps_uninstall)) }
private val uninstallIcon: @Composable () -> Unit = { Icon(Icons.Default.Delete, null) }
