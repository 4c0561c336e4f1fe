package dev.dalravex.chibifiles

/** One MediaStore (or SAF) item of the media lists; [modified] is in ms, [durationMs] 0 when unknown. */
data class MediaEntry(
    val id: Long, val uri: String, val path: String?, val name: String,
    val size: Long, val modified: Long, val mime: String, val durationMs: Long,
) {
    /** The names SafRepo passes: a document has no duration. */
    constructor(id: Long, uri: String, path: String?, name: String, size: Long, dateAdded: Long, mimeType: String) :
        this(id, uri, path, name, size, dateAdded, mimeType, 0L)
}
