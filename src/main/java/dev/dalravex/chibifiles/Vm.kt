package dev.dalravex.chibifiles

import android.content.Context

/**
 * Delegates entirely to StorageAccess.hasFullAccess, adding no checks or exception handling
 * itself.
 */
private fun safeHasAllFiles(ctx: Context): Boolean =
    StorageAccess.hasFullAccess(ctx)
