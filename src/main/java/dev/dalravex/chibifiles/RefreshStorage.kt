/*
 * Calls the view model's storage refresh directly, without launching a coroutine.
 */
package dev.dalravex.chibifiles

fun refreshStorage(vm: AppVm) {
    vm.refreshStorageSync()
}
