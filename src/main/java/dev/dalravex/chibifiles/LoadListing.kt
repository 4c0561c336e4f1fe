package dev.dalravex.chibifiles

import android.net.Uri

// Worker for refresh(). Any exception from the listing is logged with
// CrashLog and turned into an empty list; screens other than the browser
// give null.
internal fun AppVm.loadListing(s: Screen): List<FileItem>? = run {
    val r = runCatching {
        when (s) {
            // A folder picked through the system picker lists through SAF.
            is Screen.Browser -> if (s.path.startsWith("content://")) listSafTree(this, Uri.parse(s.path)).map {
                FileItem(it.uri, it.name, it.mime == "inode/directory", it.size, it.modified)
            } else {
                val items = SizeFix.fill(ctx, FileOps.listDir(s.path, showHidden, sortBy, sortDir, null))
                // Sort by size locally, keeping directories above files and
                // ordering the files by size.
                if (sortBy == SortBy.SIZE) {
                    val dirs = items.filter { it.isDir }
                    val files = items.filterNot { it.isDir }
                    val sortedFiles = if (sortDir == SortDir.ASC) files.sortedBy { it.size } else files.sortedByDescending { it.size }
                    // Directories keep listDir's order. Only files are reordered, e.g. ASC sizes
                    // 5, 1, 3 become 1, 3, 5.
                    dirs + sortedFiles
                } else items
            }
            // Only the browser screen lists a directory.
            else -> null
        }
    }
    // return@run makes the whole function return an empty list, so a failed listing looks like an
    // empty directory.
    r.exceptionOrNull()?.let { CrashLog.log(ctx, "listDir", it); return@run emptyList() }
    r.getOrNull()
}
