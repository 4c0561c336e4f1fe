/*
 * Fills gaps in a file listing from MediaStore: fill collects the paths of non-directory items
 * with no positive size, looks them up in batches and passes the resulting path-to-Meta map to
 * apply, which patches only those items. If a row has no size, the file behind that row's id is
 * opened to read it.
 */
package dev.dalravex.chibifiles

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore

/** Fills in missing (0-byte) sizes and dates of files from MediaStore. */
object SizeFix {

    data class Meta(val id: Long, val size: Long, val modifiedMs: Long)

    /**
     * Directories are never fixed; a zero or negative size marks a file as lacking its size.
     */
    fun needsFix(i: FileItem): Boolean = !i.isDir && i.size <= 0L

    /** Applies [meta] by path; when MediaStore has no size, [statSize] is asked with the row id. */
    fun apply(
        items: List<FileItem>,
        meta: Map<String, Meta>,
        statSize: (Long) -> Long = { -1L }
    ): List<FileItem> {
        return items.map { f ->
            if (!needsFix(f)) return@map f
            val m = meta[f.path] ?: return@map f
            // Example: m.size 0 with statSize returning -1 gives size 0; a positive existing
            // modified value is kept over the MediaStore one.
            f.copy(
                size = if (m.size > 0L) m.size else statSize(m.id).coerceAtLeast(0L),
                modified = if (f.modified > 0L) f.modified else m.modifiedMs
            )
        }
    }

    /** Looks up MediaStore rows for the files that need a fix, 200 paths per query. */
    fun fill(ctx: Context, items: List<FileItem>): List<FileItem> {
        // Any exception, including a failed query, makes fill return the input list unchanged.
        return runCatching {
            val paths = items.filter { needsFix(it) }.map { it.path }
            if (paths.isEmpty()) return items
            val uri = MediaStore.Files.getContentUri("external")
            val meta = HashMap<String, Meta>()
            for (chunk in paths.chunked(200)) {
                // One ? placeholder per path, so each query binds at most 200 arguments.
                val sel = "_data IN (" + chunk.joinToString(",") { "?" } + ")"
                ctx.contentResolver.query(
                    uri, arrayOf("_id", "_data", "_size", "date_modified"), sel, chunk.toTypedArray(), null
                )?.use { c ->
                    while (c.moveToNext()) {
                        val path = c.getString(1) ?: continue
                        // MediaStore's date_modified is in seconds, so it is scaled to
                        // milliseconds.
                        meta[path] = Meta(
                            c.getLong(0),
                            if (c.isNull(2)) 0L else c.getLong(2),
                            if (c.isNull(3)) 0L else c.getLong(3) * 1000
                        )
                    }
                }
            }
            apply(items, meta) { id ->
                runCatching {
                    ctx.contentResolver.openFileDescriptor(ContentUris.withAppendedId(uri, id), "r")
                        ?.use { it.statSize } ?: -1L
                }.getOrDefault(-1L)
            }
        }.getOrDefault(items)
    }
}
