/*
 * Decides whether the app may read and write all of shared storage: on Android 11 and later
 * through the all-files-access grant, earlier through both legacy storage permissions, which
 * legacyStoragePerms lists for requesting.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat

object StorageAccess {

    /**
     * When set, hasFullAccess returns this value without checking the system.
     */
    internal var forceFullAccess: Boolean? = null

    fun hasFullAccess(ctx: Context): Boolean {
        forceFullAccess?.let { return it }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)
        } else {
            granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                granted(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    fun legacyStoragePerms(): Array<String> =
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun granted(ctx: Context, perm: String) =
        ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
}
