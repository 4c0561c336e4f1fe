/*
 * Runs buildPdf on the IO dispatcher while busy is true. On success it deletes the source images,
 * clears pages and opens the PDF screen. On failure it shows the error message.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPdf(busy: MutableState<Boolean>, list: List<File>, name: MutableState<String>, pages: SnapshotStateList<File>, vm: AppVm) {
    busy.value = true
    val r = withContext(Dispatchers.IO) { buildPdf(list, name) }
    // busy is reset before the result is checked, so it clears on both success and failure.
    busy.value = false
    if (r.isSuccess) {
        val pdf = r.getOrThrow()
        // The source images are deleted only after the PDF has been written.
        list.forEach { it.delete() }; pages.clear()
        vm.message = T.s(R.string.s_570, pdf.name); vm.back(); vm.go(Screen.Pdf(pdf.absolutePath))
    }
    r.exceptionOrNull()?.let { vm.message = T.s(R.string.s_398, it.message) }
}
