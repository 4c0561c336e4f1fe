/*
 * Suspends while reading every row from the app database's trash table.
 */
package dev.dalravex.chibifiles

suspend fun loadTrash(vm: AppVm): List<TrashEntity> = AppDb.get(vm.ctx).trash().all()
