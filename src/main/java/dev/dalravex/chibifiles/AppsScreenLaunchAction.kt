/*
 * Launches the stored app through the view model using its package name.
 */
package dev.dalravex.chibifiles

internal class AppsScreenLaunchAction(
    private val vm: AppVm,
    private val app: AppEntry,
) : () -> Unit {
    override fun invoke() {
        vm.launchApp(app.packageName)
    }
}
