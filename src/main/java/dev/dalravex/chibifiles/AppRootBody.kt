package dev.dalravex.chibifiles

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState

/**
 * The router: shows the screen for `vm.top`. The `when` over the sealed [Screen] hierarchy
 * is exhaustive, so adding a Screen subclass fails the build here until it is wired.
 */
@Composable
private fun AppRootBody(
  pad: PaddingValues,
  pal: Pal,
  vm: AppVm
) {
  // Padding precedes background, so the background fills only the area inside pad.
  Box(
      modifier = Modifier.padding(pad).fillMaxSize().background(pal.bg).testTag("root"),
      contentAlignment = Alignment.TopStart
  ) {
    // Binding top lets the is-branches read subclass fields through smart casts.
    when (val top = vm.top) {
      // Object screens match by equality; screens that carry data match with is.
      Screen.Home -> HomeScreen(vm)
      is Screen.Browser -> BrowserScreen(vm, top)
      Screen.Trash -> TrashScreen(vm)
      Screen.Search -> SearchScreen(vm)
      Screen.Settings -> SettingsScreen(vm)
      Screen.Permission -> PermissionScreen(vm)
      Screen.Apps -> AppsScreen(vm)
      Screen.Photos -> PhotosScreen(vm)
      is Screen.PhotoViewer -> PhotoViewerScreen(vm, top.startIndex)
      is Screen.Media -> MediaScreen(vm, top)
      is Screen.VideoPlayer -> VideoPlayerScreen(vm, top)
      is Screen.AudioPlayer -> AudioPlayerScreen(vm, top)
      Screen.Cleaner -> CleanerScreen(vm)
      Screen.Analyze -> AnalyzeScreen(vm)
      Screen.Favorites -> FavoritesScreen(vm)
      Screen.WifiShare -> WifiShareScreen(vm)
      Screen.Nearby -> NearbyScreen(vm)
      is Screen.TextEdit -> TextEditorScreen(vm, top.path)
      is Screen.Pdf -> PdfScreen(vm, top.path)
      is Screen.Props -> PropsScreen(vm, top.path)
      Screen.AppPerms -> AppPermsScreen(vm)
      Screen.Qr -> QrScreen(vm)
      Screen.Scan -> ScanScreen(vm)
      is Screen.Epub -> EpubScreen(vm, top.path)
      is Screen.Comic -> ComicScreen(vm, top.path)
      is Screen.Convert -> ConvertScreen(vm, top.paths)
      Screen.UndoHistory -> UndoScreen(vm)
      Screen.Vault -> {
        // Biometric callbacks only when the host is a MainActivity that supports
        // biometrics; otherwise both are null and the vault falls back to PIN.
        val ctx = LocalContext.current
        val act = (ctx as? MainActivity)?.takeIf { it.canBiometric() }
        // Keyed on the activity, the lambda stays the same across recompositions, so VaultScreen
        // gets stable callbacks until the activity changes.
        val onUnlock =
            act?.let { m -> remember(m) { { m.biometricUnlock() } } }
        val onEnable =
            act?.let { m -> remember(m) { { m.biometricEnable() } } }
        VaultScreen(vm, onUnlock, onEnable)
      }
      // Exhaustive: every Screen subclass is handled above (compile error otherwise).
    }
  }
}

/**
 * The [SnackbarHost] that shows the app's snackbars from [snack].
 */
@Composable
private fun SnackbarContent(
  snack: SnackbarHostState
) {
  // Shows nothing while no snackbar is queued in the state.
  SnackbarHost(hostState = snack)
}

/**
 * Consent until its question is answered, then the screens with the message and the overlays;
 * launches the system dialogs the view model asks for.
 */
@Composable
fun AppRootContent(vm: AppVm, pal: Pal) {
  if (!vm.consentAsked) { ConsentScreen(vm); return }
  val activity = LocalContext.current as? MainActivity
  LaunchedEffect(vm.pendingLegacyStorage) { requestPendingLegacyStorage(vm, activity) }
  LaunchedEffect(vm.pendingMediaPerms) { requestPendingMediaPerms(vm, activity) }
  LaunchedEffect(vm.pendingPostNotifications) { requestPendingPostNotifications(vm, activity) }
  LaunchedEffect(vm.pendingSafPicker) { openPendingSafTree(vm, activity) }
  val snack = remember { SnackbarHostState() }
  LaunchedEffect(vm.message) {
    val m = vm.message ?: return@LaunchedEffect
    snack.showSnackbar(m, withDismissAction = true)
    vm.setMessage(null)
  }
  BackHandler(vm.top != Screen.Home) { vm.back() }
  val section = remember(pal, vm) { AppRootSection(pal, vm) }
  Scaffold(containerColor = pal.bg, snackbarHost = { SnackbarContent(snack) }, bottomBar = { section() }) { pad ->
    AppRootBody(pad, pal, vm)
  }
}
