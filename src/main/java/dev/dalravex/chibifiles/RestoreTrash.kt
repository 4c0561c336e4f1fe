package dev.dalravex.chibifiles

// Restore a trashed entry by its id.
suspend fun AppVm.restoreTrash(id: Long): Result<String> = TrashStore.restore(ctx, id)
