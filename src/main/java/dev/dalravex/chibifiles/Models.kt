/*
 * Sorts a FileItem into a FileKind, first by isDir and then by fixed extension sets, and derives a
 * coarse MIME type from that kind.
 */
package dev.dalravex.chibifiles

/**
 * Branches are tried in order, so a directory is FOLDER whatever its ext; matching is exact, so
 * "JPG" falls to OTHER.
 */
fun kindOf(item: FileItem): FileKind = when {
  item.isDir -> FileKind.FOLDER
  item.ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic") -> FileKind.IMAGE
  item.ext in setOf("mp4", "mkv", "avi", "mov", "3gp", "webm") -> FileKind.VIDEO
  item.ext in setOf("mp3", "m4a", "wav", "ogg", "aac", "flac") -> FileKind.AUDIO
  item.ext == "apk" -> FileKind.APK
  item.ext in setOf("zip", "rar", "7z", "tar", "gz") -> FileKind.ARCHIVE
  item.ext in setOf("pdf", "doc", "docx", "txt", "md", "xls", "xlsx", "ppt", "pptx", "csv", "rtf") -> FileKind.DOC
  else -> FileKind.OTHER
}

/** Best-effort MIME type for a file. */
fun mimeOf(item: FileItem): String = when (kindOf(item)) {
  FileKind.IMAGE -> "image/*"
  FileKind.VIDEO -> "video/*"
  FileKind.AUDIO -> "audio/*"
  FileKind.APK -> "application/vnd.android.package-archive"
  FileKind.DOC -> when (item.ext) {
    "txt", "md" -> "text/plain"
    "pdf" -> "application/pdf"
    else -> "*/*"
  }
  else -> "*/*"
}
