package dev.dalravex.chibifiles

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File

object SelfUpdate {
    @Volatile var enabled = true

    private val FLAGS = PackageManager.GET_SIGNING_CERTIFICATES

    /** Downloads live in the app cache dir. */
    fun downloadDir(ctx: Context) = File(ctx.cacheDir, "updates")

    /** Whether this app may request package installs; false if the check fails. */
    fun canInstall(ctx: Context): Boolean =
        runCatching { ctx.packageManager.canRequestPackageInstalls() }.getOrDefault(false)

    /** Opens the "install unknown apps" settings screen for this package. */
    fun openPermissionScreen(ctx: Context): Boolean =
        runCatching {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:${ctx.packageName}".toUri()
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess

    /** market:// link to this app's store page. */
    fun playIntent(ctx: Context) =
        Intent(Intent.ACTION_VIEW, "market://details?id=${ctx.packageName}".toUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Opens the store page, falling back to the https link. */
    fun openPlay(ctx: Context): Boolean =
        runCatching { ctx.startActivity(playIntent(ctx)) }.isSuccess
            || runCatching {
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    "https://play.google.com/store/apps/details?id=dev.dalravex.chibifiles".toUri()
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess

    /** SHA-256 digests of the signing certificates: from signingInfo when
     *  present, else from the legacy signatures array. */
    private fun certs(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        // With several signers every current signer counts; a single signer contributes its whole
        // certificate history, including certificates replaced by key rotation.
        val signers = if (info.signingInfo != null)
            info.signingInfo!!.let {
                if (it.hasMultipleSigners()) it.apkContentsSigners
                else it.signingCertificateHistory
            }
        else info.signatures
        // A null signer array yields an empty set rather than failing.
        return signers?.map { Hash.sha256(it.toByteArray()) }?.toSet().orEmpty()
    }

    /** Verifies the downloaded APK, deleting it unless the verdict is INSTALLING. */
    fun verify(ctx: Context, file: File, upd: AppUpdate): UpdState {
        // Without a published hash the APK cannot be checked, so it is discarded.
        val expected = upd.sha256 ?: run {
            file.delete(); return UpdState.HASH_BAD
        }
        val pm = ctx.packageManager
        val ours = certs(runCatching { pm.getPackageInfo(ctx.packageName, FLAGS) }.getOrNull())
        val archive = runCatching { pm.getPackageArchiveInfo(file.path, FLAGS) }.getOrNull()
        // A missing archive info fails this check because its null package name never equals ours.
        val samePkg = archive?.packageName == ctx.packageName &&
                (archive?.longVersionCode ?: -1L) == upd.versionCode.toLong()
        val state = ApkVerdict.of(file, expected, samePkg, ours, certs(archive))
        // Only an accepted APK is kept for launchInstaller; every other verdict removes the file.
        if (state != UpdState.INSTALLING) file.delete()
        return state
    }

    fun launchInstaller(ctx: Context, file: File): Boolean = runCatching {
        // The authority must name a configured FileProvider, otherwise getUriForFile throws and
        // this returns false.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }.isSuccess

    fun clean(ctx: Context) {
        runCatching {
            // Failures are ignored, and File.delete leaves non-empty subdirectories in place.
            downloadDir(ctx).listFiles()?.forEach { it.delete() }
        }
    }
}
