package dev.dalravex.chibifiles

import java.io.File

/**
 * Hands back FileOps.rename's Result unchanged, without logging here.
 */
fun AppVm.renameFile(path: String, newName: String): Result<File> = FileOps.rename(path, newName)
