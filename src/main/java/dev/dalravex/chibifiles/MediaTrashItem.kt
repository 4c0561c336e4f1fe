package dev.dalravex.chibifiles

/**
 * expiresAt is in milliseconds; it and size are 0 when unknown.
 */
data class MediaTrashItem(
  val uri: String,
  val name: String,
  val size: Long,
  val expiresAt: Long,
  /** MediaStore.Files.FileColumns.MEDIA_TYPE_* — needed to build the typed URI for requests. */
  val mediaType: Int = 0,
)
