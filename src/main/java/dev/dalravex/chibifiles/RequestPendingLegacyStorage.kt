/*
 * Asks the activity for legacy storage access only while the view model flags it pending; a null
 * activity skips it.
 */
package dev.dalravex.chibifiles

internal suspend fun requestPendingLegacyStorage(vm: AppVm, activity: MainActivity?) {
  if (vm.pendingLegacyStorage) activity?.requestLegacyStorage()
}
