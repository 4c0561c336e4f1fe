package dev.dalravex.chibifiles

/** Undoes the given entry when invoked. */
internal fun UndoEntryClick(vm: AppVm, e: UndoEntry): () -> Unit = { vm.undo(e) }
