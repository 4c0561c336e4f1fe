package dev.dalravex.chibifiles

// Action target: a filesystem path or a `content://` uri.
data class Target(val uri: String, val name: String, val mime: String = "", val size: Long = -1, val filePath: String? = null) {
    /**
     * A content uri yields no path here; filePath is the only place one may be carried.
     */
    val path: String? get() = if (isContent) null else uri
    val isContent: Boolean get() = uri.startsWith("content://")
    companion object {
        fun of(f: FileItem) = Target(f.path, f.name, "", f.size)
        // A blank media path is passed on as no file path.
        fun of(m: MediaEntry) = Target(m.uri, m.name, m.mime, m.size, m.path?.takeIf { it.isNotBlank() })
        // Photos always get a generic image mime type and no file path.
        fun of(p: PhotoEntry) = Target(p.uri, p.name, "image/*", p.size)
    }
}
