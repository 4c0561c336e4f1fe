/*
 * Reports whether the app may post notifications.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

// Runtime-Benachrichtigungsberechtigung; erst ab API 33 erforderlich.
object NotifPerms {
    /**
     * Below API 33 returns true without a check; otherwise true only when POST_NOTIFICATIONS is
     * granted.
     */
    fun has(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
