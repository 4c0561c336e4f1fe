package dev.dalravex.chibifiles

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unpack an archive into its own folder beside it, with progress. On any
 * failure the half-done folder is removed; a needed or wrong password
 * asks for one on the main thread.
 */
suspend fun Features.unzip(
    z: File,
    password: String?,
    path: String,
    onProgress: (Long, Long) -> Unit,
    isCancelled: () -> Boolean,
): String {
    // parentFile!! throws for an archive path that has no parent folder.
    val target = Zipper.uniqueTarget(z.parentFile!!, z.nameWithoutExtension)
    try {
        val n = Archives.extract(z, target, password, isCancelled, onProgress)
        vm.clearSelection()
        return T.s(R.string.s_175, n, target.name)
    } catch (e: NeedPasswordException) {
        target.deleteRecursively()
        // The prompt state is set on the main thread; e.wrong tells a wrong password from a
        // missing one.
        withContext(Dispatchers.Main) { setExtractAsk(path to e.wrong) }
        return e.message ?: T.s(R.string.s_176)
    } catch (e: Throwable) {
        target.deleteRecursively()
        // Other failures still propagate, but only after the partial folder is removed.
        throw e
    }
}
