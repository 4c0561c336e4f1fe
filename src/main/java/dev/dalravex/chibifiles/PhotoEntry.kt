package dev.dalravex.chibifiles

/** Plain image record. */
data class PhotoEntry(
    val id: Long, val uri: String, val name: String, val bucket: String,
    val dateTaken: Long, val size: Long, val width: Int, val height: Int,
)
