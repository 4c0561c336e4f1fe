package dev.dalravex.chibifiles

import java.io.File

/**
 * Hands back FileOps.rename's Result unchanged; a successful rename is recorded for undo.
 */
fun AppVm.renameFile(path: String, newName: String): Result<File> = FileOps.rename(path, newName)
    .onSuccess { UndoLog.record(ctx, UndoType.RENAME, listOf(UndoItem(path, it.absolutePath))) }
