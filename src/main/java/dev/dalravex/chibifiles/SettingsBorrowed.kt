package dev.dalravex.chibifiles

// Borrowed from PLACES (ClearTrashAll.kt, TrashStore.purge): the smallest working version until that area lands.

/** Deletes every trashed file and its row. */
suspend fun clearTrashAll(vm: AppVm) {
    val dao = AppDb.get(vm.ctx).trash()
    dao.all().forEach { FileOps.deleteRecursive(it.trashPath); dao.delete(it.id) }
}
