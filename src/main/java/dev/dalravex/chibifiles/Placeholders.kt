package dev.dalravex.chibifiles

import android.content.Context
import android.content.IntentSender
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// Temporary: stand-ins for the parts whose area has not landed yet. Each area's issue removes its
// lines here when it brings the real part into the build.

@Composable
private fun Placeholder(vm: AppVm, title: String) {
    Column(Modifier.fillMaxSize()) { TopBar(title, { vm.back() }) }
}

// files
@Composable fun BrowserScreen(vm: AppVm, s: Screen.Browser) = Placeholder(vm, s.title)
@Composable fun ActionSheetHost(vm: AppVm) {}
class ActionHub(private val vm: AppVm, private val ctx: Context) {
    var pendingSender by mutableStateOf<IntentSender?>(null)
    fun onSenderResult(ok: Boolean) { pendingSender = null }
}
object FileOpWorker { fun cancelStale(ctx: Context) {}; fun scheduleAutoclean(ctx: Context) {} }

// places
@Composable fun TrashScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.home_trash))
@Composable fun SearchScreen(vm: AppVm) = Placeholder(vm, "")
@Composable fun FavoritesScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.s_119))
@Composable fun TextEditorScreen(vm: AppVm, path: String) = Placeholder(vm, path)
@Composable fun PropsScreen(vm: AppVm, path: String) = Placeholder(vm, T.s(R.string.s_024))
@Composable fun UndoScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.home_undo))

// settings and server
@Composable fun SettingsScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.home_settings))
@Composable fun AdBanner() {}
object ServerHub { fun loadCached(ctx: Context) {}; fun refresh(ctx: Context) {} }

// media
@Composable fun PhotosScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.home_photos))
@Composable fun PhotoViewerScreen(vm: AppVm, index: Int) = Placeholder(vm, "")
@Composable fun MediaScreen(vm: AppVm, s: Screen.Media) = Placeholder(vm, s.title)
@Composable fun VideoPlayerScreen(vm: AppVm, s: Screen.VideoPlayer) = Placeholder(vm, s.title)
@Composable fun AudioPlayerScreen(vm: AppVm, s: Screen.AudioPlayer) = Placeholder(vm, s.title)

// docs
@Composable fun PdfScreen(vm: AppVm, path: String) = Placeholder(vm, path)
@Composable fun EpubScreen(vm: AppVm, path: String) = Placeholder(vm, path)
@Composable fun ComicScreen(vm: AppVm, path: String) = Placeholder(vm, path)
@Composable fun ConvertScreen(vm: AppVm, paths: List<String>) = Placeholder(vm, "")
@Composable fun ScanScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.home_scan))
@Composable fun QrScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.s_437))

// vault
@Composable fun VaultScreen(vm: AppVm, onUnlock: (() -> Unit)?, onEnable: (() -> Unit)?) = Placeholder(vm, T.s(R.string.s_124))
@Composable fun ArchiveDialogs(vm: AppVm) {}
val Features.vault: Vault get() = Vault(ctx)
val Features.sessionPin: String? get() = null
fun Features.setBioOn(v: Boolean) {}
fun Features.vaultUnlockWithDecryptedPin(pin: String) {}

// apps
@Composable fun AppsScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.home_apps))
@Composable fun AppPermsScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.s_430))
@Composable fun CleanerScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.s_093))
@Composable fun AnalyzeScreen(vm: AppVm) = Placeholder(vm, T.s(R.string.s_112))
@Composable fun ApkWarningConfirm(vm: AppVm, entry: String, isOpen: Boolean) {}
@Composable fun ApkWarningDismiss(vm: AppVm) {}
@Composable fun ApkWarningTitle() {}
@Composable fun ApkWarningText(entry: String) {}
@Composable fun ApkUnavailableConfirm(vm: AppVm, path: String) {}
@Composable fun ApkUnavailableDismiss(vm: AppVm, path: String) {}
@Composable fun ApkUnavailableTitle(path: String) {}
@Composable fun ApkUnavailableText() {}
@Composable fun ApkPermOpenLabel() {}
@Composable fun ApkPermCancelLabel() {}
@Composable fun ApkPermTitle() {}
@Composable fun ApkPermText() {}
object ApkExport { fun cleanup(ctx: Context) {} }
