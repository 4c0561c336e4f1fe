/*
 * Asks the activity to request post notifications only while the view model flags it pending; a
 * null activity skips it.
 */
package dev.dalravex.chibifiles

internal suspend fun requestPendingPostNotifications(vm: AppVm, activity: MainActivity?) {
  if (vm.pendingPostNotifications) activity?.requestPostNotifications()
}
