/*
 * Detects package files and opens the system installer for them. Install checks the build flavor
 * first, then the permission to install unknown apps. When it returns false, the caller can open
 * settingsIntent to let the user grant that permission.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

public object ApkInstaller {

    public const val MIME: String = "application/vnd.android.package-archive"

    /**
     * Either the MIME type or a case-insensitive .apk or .apks extension is enough.
     */
    public fun isApk(name: String, mime: String = ""): Boolean =
        mime == MIME || name.endsWith(".apk", ignoreCase = true) || name.endsWith(".apks", ignoreCase = true)

    public fun installable(name: String, mime: String = ""): Boolean =
        Flavor.appsFeatures && isApk(name, mime)

    public fun canInstall(ctx: Context): Boolean =
        runCatching { ctx.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    public fun settingsIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    public fun uriFor(ctx: Context, src: String): Uri =
        if (src.startsWith("content://")) Uri.parse(src)
        else FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", File(src))

    public fun installIntent(uri: Uri): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * True means the installer activity was started, not that the install succeeded.
     */
    public fun install(ctx: Context, src: String): Boolean {
        if (!Flavor.appsFeatures) return false
        if (!canInstall(ctx)) return false
        ctx.startActivity(installIntent(uriFor(ctx, src)))
        return true
    }
}
