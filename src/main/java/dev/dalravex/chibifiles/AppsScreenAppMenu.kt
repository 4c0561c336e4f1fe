package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class AppsScreenAppMenu(
    private val vm: AppVm,
    private val app: AppEntry,
    private val menu: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Every item sets menu.value to false before calling the view model, so picking any entry also
     * closes the dropdown.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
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
        // Share and save use the same export call: true here, false for save.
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
            // The package name in the tag gives each app's uninstall item a distinct tag.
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
}
