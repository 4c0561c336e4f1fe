/*
 * Purges one trash entry by id, reporting success or failure as a Result.
 */
package dev.dalravex.chibifiles

suspend fun purgeTrash(vm: AppVm, id: Long): Result<Unit> = TrashStore.purge(vm.ctx, id)
