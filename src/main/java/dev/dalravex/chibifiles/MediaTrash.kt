package dev.dalravex.chibifiles

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore

/**
 * MediaStore-backed Trash helpers.
 */
object MediaTrash {
  /** API 30+, when [MediaStore.createTrash/DeleteRequest] exist. */
  val supported get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

  /** Trashed images, audio and video on external storage, latest expiry first. */
  fun list(ctx: Context): List<MediaTrashItem> {
    // Trash queries need API 30; older devices just get an empty list.
    if (!supported) return emptyList()
    return runCatching {
      val out = ArrayList<MediaTrashItem>()
      val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
      val projection = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_EXPIRES,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
      )
      // Limited to the three types that have a typed collection, since other rows would be skipped
      // anyway.
      val mediaSelection =
        "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (" +
          "${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}," +
          "${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO}," +
          "${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}" +
          ")"
      val args = Bundle().apply {
        // MATCH_ONLY returns trashed rows alone, leaving out live media.
        putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_ONLY)
        putString(ContentResolver.QUERY_ARG_SQL_SELECTION, mediaSelection)
        putString(
          ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
          "${MediaStore.MediaColumns.DATE_EXPIRES} DESC",
        )
      }
      ctx.contentResolver.query(collection, projection, args, null)?.use { c ->
        while (c.moveToNext()) {
          // Column indexes follow the projection order above.
          val id = c.getLong(0)
          val mediaType = if (c.isNull(4)) 0 else c.getInt(4)
          // Rows whose media type has no typed collection are dropped.
          val u = collectionUri(MediaStore.VOLUME_EXTERNAL, mediaType, id) ?: continue
          // DATE_EXPIRES is in seconds and is stored as milliseconds, e.g. 120 becomes 120000. A
          // null size or expiry becomes 0.
          out.add(
            MediaTrashItem(
              uri = u.toString(),
              name = c.getString(1) ?: "?",
              size = if (c.isNull(2)) 0L else c.getLong(2),
              expiresAt = if (c.isNull(3)) 0L else c.getLong(3) * 1000,
              mediaType = mediaType,
            ),
          )
        }
      }
      out
    }.getOrElse {
      // Any query failure is logged and yields an empty list instead of propagating.
      CrashLog.log(ctx, "mediaTrashList", it)
      emptyList()
    }
  }

  /**
   * Typed collection URI (images, audio or video) for a row id;
   * null for any other media type.
   */
  fun collectionUri(volume: String, mediaType: Int, id: Long): Uri? = when (mediaType) {
    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ->
      ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), id)
    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ->
      ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volume), id)
    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ->
      ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), id)
    else -> null
  }

  /**
   * A [MediaTrashItem] that came from [list] carries its media type; strip the
   * Files wrapper (`/file/{id}`) into the typed collection. Any other URI ending
   * in a numeric id is passed through as-is; null when there is no numeric id.
   */
  fun requestUri(uri: String, mediaType: Int = 0): Uri? {
    val u = Uri.parse(uri)
    val segments = u.pathSegments
    // A URI whose last segment isn't a number can't name a row, so it gives null.
    val id = u.lastPathSegment?.toLongOrNull() ?: return null
    // Files URIs look like external/file/42, so the volume is the first segment.
    val isFilesUri =
      segments.size >= 2 &&
        segments[segments.size - 2] == "file"
    return if (isFilesUri) {
      // With the default mediaType of 0 this returns null, so Files URIs need their type passed
      // in.
      collectionUri(segments.firstOrNull() ?: MediaStore.VOLUME_EXTERNAL, mediaType, id)
    } else {
      u
    }
  }

  /** URIs safe for [MediaStore.createTrashRequest]/[createDeleteRequest]. */
  fun urisForRequest(ctx: Context, uris: List<String>): List<Uri> {
    val mapped = ArrayList<Uri>(uris.size)
    var skipped = 0
    for (s in uris) {
      // No mediaType is passed here, so Files URIs come back null and are counted as skipped.
      val u = requestUri(s)
      if (u != null) {
        mapped.add(u)
      } else {
        skipped++
      }
    }
    // Skips are logged, not thrown, so the remaining URIs still go into the request.
    if (skipped > 0) {
      CrashLog.log(
        ctx,
        "mediaTrashSkipFilesUri",
        IllegalArgumentException("skipped $skipped Files URI(s) without mediaType"),
      )
    }
    return mapped
  }

  /** Request to take the given items back out of the trash. */
  fun restoreRequest(ctx: Context, uris: List<String>): PendingIntent =
    MediaStore.createTrashRequest(ctx.contentResolver, urisForRequest(ctx, uris), false)

  /** Permanent delete request. */
  fun deleteRequest(ctx: Context, uris: List<String>): PendingIntent =
    MediaStore.createDeleteRequest(ctx.contentResolver, urisForRequest(ctx, uris))
}
