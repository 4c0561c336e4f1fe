/*
 * Uploads the files one at a time to the PC, mapping each file's progress onto the overall total.
 */
package dev.dalravex.chibifiles

import java.io.File

/** Upload files to the PC with progress. */
fun Features.sendToPc(
    files: List<File>,
    total: Long,
    onProgress: (Long, Long) -> Unit,
    isCancelled: () -> Boolean,
): String {
    var sent = 0L
    files.forEach { f ->
        PcSend.upload(pcUrl, pcToken, f, isCancelled, { done, _ -> onProgress(sent + done, total) }, pc.folder)
        // sent offsets the progress of later files by the byte lengths of the earlier ones.
        sent += f.length()
    }
    vm.clearSelection()
    return T.s(R.string.s_031, files.size)
}
