package dev.dalravex.chibifiles

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

object SafRepo {
    /** Flat list of items directly under a tree uri, sorted by name. */
    fun listTree(ctx: Context, treeUri: Uri): List<MediaEntry> {
        return try {
            // A null tree document yields an empty list without logging.
            val root = DocumentFile.fromTreeUri(ctx, treeUri) ?: return emptyList()
            // Ids come from listFiles() order before sorting, so they do not match positions in
            // the returned list.
            root.listFiles().mapIndexed { i, f ->
                MediaEntry(
                    id = i.toLong(),
                    uri = f.uri.toString(),
                    path = "",
                    name = f.name ?: "file",
                    size = f.length(),
                    dateAdded = f.lastModified(),
                    mimeType = f.type ?: if (f.isDirectory) "inode/directory" else "*/*",
                )
            }.sortedBy { it.name.lowercase() }
        } catch (e: Throwable) {
            // Failures are logged and yield an empty list.
            CrashLog.log(ctx, "safList", e)
            emptyList()
        }
    }
}
