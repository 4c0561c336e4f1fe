package dev.dalravex.chibifiles

// Undo a recorded entry.
suspend fun AppVm.undoAction(e: UndoEntry): Result<Int> = UndoLog.undo(ctx, e)
