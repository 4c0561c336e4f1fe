/*
 * Asks the activity to open its SAF tree picker only while vm.pendingSafPicker is set; a null
 * activity skips it.
 */
package dev.dalravex.chibifiles

internal suspend fun openPendingSafTree(vm: AppVm, activity: MainActivity?) {
  if (vm.pendingSafPicker) activity?.openSafTree()
}
