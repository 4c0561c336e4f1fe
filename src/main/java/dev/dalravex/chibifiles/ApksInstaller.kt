/*
 * Installs an .apks bundle, a zip whose .apk entries are split APKs, as one full-install
 * PackageInstaller session. install first scans the zip through entries to reject bundles without
 * any .apk, then reads the zip again from open and copies each .apk entry into the session. It
 * then commits with a broadcast PendingIntent carrying ACTION, through which the system reports
 * the result. open must return a fresh stream on every call, since the zip is read twice.
 */
package dev.dalravex.chibifiles

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.InputStream
import java.util.zip.ZipInputStream

object ApksInstaller {
    const val ACTION = "dev.dalravex.chibifiles.APKS_STATUS"

    fun isApks(name: String) = name.endsWith(".apks", ignoreCase = true)

    /** List split entries of an .apks (zip) without installing. */
    fun entries(open: () -> InputStream): List<String> =
        ZipInputStream(open()).use { zin ->
            generateSequence { zin.nextEntry }
                .filter { !it.isDirectory && it.name.endsWith(".apk", true) }
                .map { it.name }.toList()
        }

    /** Stream every .apk inside the .apks zip into a full-install session
     *  and commit it (system PackageInstaller confirmation follows). */
    fun install(ctx: Context, open: () -> InputStream) {
        if (!Flavor.appsFeatures) return
        // The pre-scan uses up one stream from open; a zip without .apk entries throws before any
        // session is created.
        if (entries(open).isEmpty())
            throw IllegalArgumentException(T.s(R.string.s_053))
        val pi = ctx.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { session ->
            try {
                ZipInputStream(open()).use { zin ->
                    var e = zin.nextEntry
                    while (e != null) {
                        if (!e.isDirectory && e.name.endsWith(".apk", true)) {
                            // Zip folders are dropped from the session entry name, so
                            // splits/base.apk is written as base.apk.
                            val name = e.name.substringAfterLast('/')
                            // A length of -1 means the size is unknown; zin.copyTo reads only to
                            // the end of the current zip entry.
                            session.openWrite(name, 0, -1).use { out ->
                                zin.copyTo(out)
                                session.fsync(out)
                            }
                        }
                        e = zin.nextEntry
                    }
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // From API 31 a mutability flag is required; a mutable intent lets the
                    // installer add its status extras.
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                val statusIntent = PendingIntent.getBroadcast(ctx, id,
                    Intent(ACTION).setPackage(ctx.packageName), flags)
                session.commit(statusIntent.intentSender)
            } catch (e: Throwable) {
                // On any failure the session is abandoned rather than left open, and the error is
                // rethrown; errors from abandon itself are ignored.
                runCatching { session.abandon() }; throw e
            }
        }
    }
}
