/*
 * Requests the pending media permissions from the view model; a null permission set or null
 * activity skips the request.
 */
package dev.dalravex.chibifiles

internal suspend fun requestPendingMediaPerms(vm: AppVm, activity: MainActivity?) {
  val perms = vm.pendingMediaPerms ?: return
  activity?.requestMediaPerms(perms)
}
