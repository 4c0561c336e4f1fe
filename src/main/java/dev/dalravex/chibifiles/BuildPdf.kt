/*
 * Writes the image files as one PDF under Documents in primary storage and returns it, or the
 * caught failure, as a Result.
 */
package dev.dalravex.chibifiles

import android.graphics.BitmapFactory

import androidx.compose.runtime.MutableState

import java.io.File

internal suspend fun buildPdf(list: List<File>, name: MutableState<String>): Result<File> = runCatching {
    val dir = File(FileOps.primaryStorage(), "Documents/ChibiFiles Сканы").apply { mkdirs() }
    // A blank name uses a default from a resource, and characters such as / or : become
    // underscores.
    val base = name.value.trim().ifBlank { T.s(R.string.s_569) }.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val target = Zipper.uniqueTarget(dir, "$base.pdf")
    Converter.bitmapsToPdf(list.map { { BitmapFactory.decodeFile(it.absolutePath) } }, target)
}
