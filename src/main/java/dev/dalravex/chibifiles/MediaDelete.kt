package dev.dalravex.chibifiles

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/** The MediaStore side of deleting media: which uri the system's delete or trash request takes. */
object MediaDelete {
    /** The typed uri (images, audio, video) of an item for the system's request, found by its path when
     *  [uri] is no MediaStore uri; null when it has no row. */
    fun requestUri(uri: String, mime: String, path: String?): Uri? {
        val type = when {
            mime.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            mime.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            mime.startsWith("audio/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            else -> 0
        }
        val u = Uri.parse(uri)
        if (u.authority == MediaStore.AUTHORITY) {
            // Documents and downloads keep their own uri; media go to their typed collection.
            return if (type == 0) u.takeIf { it.lastPathSegment?.toLongOrNull() != null }
                else MediaTrash.requestUri(uri, type)
        }
        if (path.isNullOrBlank()) return null
        val files = MediaStore.Files.getContentUri("external")
        return T.ctx().contentResolver.query(files, arrayOf(MediaStore.MediaColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE), "_data = ?", arrayOf(path), null)?.use { c ->
            if (!c.moveToFirst()) null
            else MediaTrash.collectionUri("external", c.getInt(1), c.getLong(0)) ?: ContentUris.withAppendedId(files, c.getLong(0))
        }
    }

    /** The file path of a row: storage root, relative_path and name. */
    fun joinPath(root: String, rel: String, name: String): String = File(File(root, rel), name).path
}
