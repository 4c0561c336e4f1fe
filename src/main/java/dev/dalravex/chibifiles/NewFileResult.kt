/*
 * Creates a named file under a parent path, returning it or a failure.
 */
package dev.dalravex.chibifiles

import java.io.File

fun newFileResult(parent: String, name: String): Result<File> = FileOps.createFile(parent, name)
