package dev.dalravex.chibifiles

import java.io.File

/** File or folder row model. */
data class FileItem(
    val path: String,
    val name: String,
    val isDir: Boolean,
    val size: Long,              // Size in bytes.
    val modified: Long,          // lastModified (ms).
    val isHidden: Boolean = name.startsWith("."),
    val childCount: Int = 0,     // Child count for directories.
) {
    /**
     * Lowercased text after the last dot: "a.TAR.GZ" gives "gz", ".bashrc" gives "bashrc", and no
     * dot gives "".
     */
    val ext: String get() = if (isDir) "" else name.substringAfterLast('.', "").lowercase()

    fun toFile() = File(path)
}
