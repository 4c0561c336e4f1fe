package dev.dalravex.chibifiles

// File search: scans rooted at the primary storage root.
internal fun AppVm.searchRoot(q: String): List<FileItem> {
    // Always starts at the primary storage root, not the open directory.
    val root = FileOps.primaryStorage().absolutePath
    return searchRecursive(root, q)
}
