package dev.dalravex.chibifiles

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.io.File

// Smallest working versions of other areas' members that the FILES code calls; each names its owner.
// The coordinator replaces them with the owners' real code at merge.

// MEDIA: a MediaStore (or SAF) row.
data class MediaEntry(val id: Long, val uri: String, val path: String, val name: String, val size: Long,
                      val dateAdded: Long, val mimeType: String, val duration: Long = 0L) {
    val mime: String get() = mimeType
}

// MEDIA: the MediaStore uri a delete/trash request needs.
object MediaDelete {
    fun requestUri(uri: String, mime: String, path: String?): Uri? = uri.takeIf { it.startsWith("content://") }?.let(Uri::parse)
}

// MEDIA
fun AppVm.loadMediaTrash() = refresh()
fun AppVm.openPhotoViewer(path: String) = go(Screen.PhotoViewer(0))
@Composable
fun VideoThumbnail(uri: String, modifier: Modifier = Modifier, contentDescription: String? = null) =
    Box(modifier.background(LocalPal.current.sep), contentAlignment = Alignment.Center) {
        Icon(Icons.Default.Movie, contentDescription, tint = LocalPal.current.sub)
    }

// APPS
private val apksName = mutableStateOf<String?>(null)
var AppVm.pendingApksName: String?
    get() = apksName.value
    set(v) { apksName.value = v }
fun AppVm.installApk(src: String) {
    if (ApkInstaller.canInstall(ctx)) ApkInstaller.install(ctx, src) else { pendingApk = src; apkPermDialog = true }
}

// SETTINGS
private val pcHelp = mutableStateOf(false)
var Features.pcSetupHelp: Boolean
    get() = pcHelp.value
    set(v) { pcHelp.value = v }
val Features.pc: PcConfig get() = FeaturePrefs.pc(ctx)
val Features.pcUrl: String get() = "${pc.host}:${pc.port}"
val Features.pcToken: String get() = pc.token
fun Features.ensurePcConfigured(): Boolean = pc.configured.also { if (!it) pcSetupHelp = true }

// VAULT
fun Features.hideInVault(paths: List<String>) = runBusyPublic(T.s(R.string.s_034)) { _, cancelled ->
    val (dirs, files) = paths.map(::File).partition { it.isDirectory }
    files.forEach { vault.add(it, true) }
    dirs.forEach { vault.addFolder(it, {}, cancelled) }
    vm.clearSelection(); vm.refresh(); T.s(R.string.s_035, paths.size)
}
fun Features.unzip(path: String) = runBusyPublic(T.s(R.string.s_025)) { report, cancelled ->
    val z = File(path)
    val target = Zipper.uniqueTarget(z.parentFile!!, z.nameWithoutExtension)
    T.s(R.string.s_175, Archives.extract(z, target, null, cancelled, report), target.name)
}

// NET
object Nearby { var outgoing: List<Target> = emptyList() }

// Borrowed from the FILES area (owner): the browser selection isn't in this build yet, so there is
// nothing to clear. The FILES area's AppVm.clearSelection replaces this.
fun AppVm.clearSelection() {}
