/*
 * Empties the trash by reading every trash row and purging each by id.
 */
package dev.dalravex.chibifiles

suspend fun clearTrashAll(vm: AppVm) {
    AppDb.get(vm.ctx).trash().all().forEach { TrashStore.purge(vm.ctx, it.id) }
}
