/*
 * Packs the given paths into a uniquely named zip in the chosen folder, clears the selection and
 * returns a status text.
 */
package dev.dalravex.chibifiles

import java.io.File

/** Pack the picks into a zip, optionally protected with a password. */
fun Features.zipFiles(
    dir: String,
    name: String,
    paths: List<String>,
    password: String?,
    onProgress: (Long, Long) -> Unit,
    isCancelled: () -> Boolean,
): String {
    val target = Zipper.uniqueTarget(File(dir), name)
    Archives.packZip(paths.map { File(it) }, target, password, isCancelled, onProgress)
    vm.clearSelection()
    // A null password and an empty password both pick the no-password message.
    return if (!password.isNullOrEmpty()) {
        T.s(R.string.s_173, target.name)
    } else {
        T.s(R.string.s_172, target.name)
    }
}
