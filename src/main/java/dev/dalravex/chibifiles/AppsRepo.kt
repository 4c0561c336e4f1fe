/*
 * Reads the installed packages from the PackageManager into a label-sorted list of AppEntry
 * values, and offers actions for one package: launch it, open its system details screen, request
 * its uninstall, or copy its APK into Downloads/ChibiFiles. The object keeps no state, so each
 * call takes a Context plus a package name or an AppEntry. Listing and uninstall return an empty
 * list or false when Flavor.appsFeatures is off, but launch, openInfo and backupApk do not check
 * that flag. backupApk copies from the apkPath that list recorded.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream

/**
 * Liste des applications installées + actions : lancer/infos/désinstaller/sauvegarder un APK.
 * La liste et la désinstallation sont gardées par [Flavor.appsFeatures].
 */
object AppsRepo {
    /** Applications installées, triées par libellé ; vide si [Flavor.appsFeatures] est désactivé. */
    fun list(ctx: Context): List<AppEntry> {
        // Checked before any PackageManager call, so a disabled flavor does no package work at
        // all.
        if (!Flavor.appsFeatures) return emptyList()
        val pm = ctx.packageManager
        // Any failure of the query gives an empty list instead of throwing.
        val installed: List<ApplicationInfo> = try {
            @Suppress("DEPRECATION")
            pm.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (_: Throwable) { emptyList() }
        val out = ArrayList<AppEntry>()
        for (ai in installed) {
            try {
                // Falls back to the package name when no label is available.
                val label = pm.getApplicationLabel(ai)?.toString() ?: ai.packageName
                // API 33 and later use the PackageInfoFlags overload, and older levels use the int
                // form, both with no extra flags.
                val pi = if (Build.VERSION.SDK_INT >= 33)
                    pm.getPackageInfo(ai.packageName, PackageManager.PackageInfoFlags.of(0))
                else @Suppress("DEPRECATION") pm.getPackageInfo(ai.packageName, 0)
                val src = ai.sourceDir ?: ""
                // Size is the length of the base APK file only, and a missing or empty path gives
                // 0.
                val size = if (src.isNotEmpty()) File(src).length() else 0L
                out.add(
                    AppEntry(
                        packageName = ai.packageName,
                        label = label,
                        versionName = pi.versionName ?: "",
                        versionCode = pi.longVersionCode,
                        apkPath = src,
                        size = size,
                        isSystem = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                        lastUpdate = pi.lastUpdateTime,
                        firstInstall = pi.firstInstallTime
                    )
                )
            } catch (_: Throwable) { /* package sans droit → ignoré */ }
        }
        // Sorting on the lowercased label ignores case, so "beta" comes before "Camera".
        out.sortBy { it.label.lowercase() }
        return out
    }

    fun launch(ctx: Context, pkg: String): Boolean {
        // Returns false when the package has no launchable activity, and then nothing is started.
        val i = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // NEW_TASK lets the activity start from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(i); return true
    }

    /** Ouvre l'écran d'infos système de l'application. */
    fun openInfo(ctx: Context, pkg: String) {
        val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$pkg")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    }

    /** Désinstallation (action sensible) — gardée par appsFeatures. */
    fun uninstall(ctx: Context, pkg: String): Boolean = try {
        // Any exception from startActivity, such as no handler for the intent, becomes false
        // through the outer catch.
        if (!Flavor.appsFeatures) false else {
            val i = Intent(Intent.ACTION_DELETE).apply {
                data = Uri.parse("package:$pkg")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i); true
        }
    } catch (_: Throwable) { false }

    /** Copie l'APK dans Téléchargements/ChibiFiles/. */
    fun backupApk(ctx: Context, app: AppEntry): Result<File> = try {
        val src = File(app.apkPath)
        // A missing source file throws here and is returned as Result.failure.
        require(src.exists()) { T.s(R.string.s_264) }
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ChibiFiles")
        dir.mkdirs()
        // Swaps characters that file names forbid for underscores, then keeps at most 40
        // characters, so "A/B:C" becomes "A_B_C".
        val safe = app.label.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(40)
        // Without a version name, the package name is used instead of the label.
        val name = if (app.versionName.isNotBlank()) "${safe}_${app.versionName}.apk" else "${app.packageName}.apk"
        var target = File(dir, name)
        // When the name is already taken, the target name comes from uniqueName instead.
        if (target.exists()) target = File(dir, uniqueName(dir, target.name))
        src.inputStream().use { input ->
            FileOutputStream(target).use { output -> input.copyTo(output) }
        }
        // Signale le nouveau fichier au scanner de médias.
        try {
            // A failed scan broadcast is ignored, because the copy has already finished.
            ctx.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)))
        } catch (_: Throwable) {}
        Result.success(target)
    } catch (t: Throwable) { Result.failure(t) }
}
