package dev.dalravex.chibifiles


// Borrowed from the SETTINGS area (owner of Features.savePc and testPc), for the PC-settings helpers
// that came with FeatureScreens.9: the smallest versions until the SETTINGS area's members replace them.
fun Features.savePc(c: PcConfig) = FeaturePrefs.setPcConfig(ctx, c)
fun Features.testPc() {}

// Borrowed from PLACES (ClearTrashAll.kt, TrashStore.purge): the smallest working version until that area lands.

/** Deletes every trashed file and its row. */
suspend fun clearTrashAll(vm: AppVm) {
    val dao = AppDb.get(vm.ctx).trash()
    dao.all().forEach { FileOps.deleteRecursive(it.trashPath); dao.delete(it.id) }
}
