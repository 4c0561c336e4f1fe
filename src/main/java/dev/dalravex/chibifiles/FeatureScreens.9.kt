package dev.dalravex.chibifiles

import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File

// Full-screen viewer for vault files: zoomable images, ExoPlayer video, a top bar with
// the name, and FLAG_SECURE on the window while open.
@Composable
fun VaultViewer(e: VaultEntry, file: File, onClose: () -> Unit) {
    val context = LocalContext.current
    // Back closes the viewer through the same callback as the top bar.
    BackHandler(onBack = onClose)
    // Keyed on Unit, so FLAG_SECURE is set once when the viewer opens and cleared when it leaves.
    // If the context is not an Activity, the window is null and no flag is set.
    DisposableEffect(Unit) {
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).testTag("vaultViewer"),
        verticalArrangement = Arrangement.Top,
    ) {
        TopBar(title = e.name, onBack = onClose)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (Vault.viewKind(e.name) == Vault.Companion.ViewKind.VIDEO) {
                // Null when the player can't be built; a message is shown instead.
                val player = remember(file) {
                    // Any exception from building or preparing the player becomes null rather than
                    // a crash.
                    runCatching {
                        ExoPlayer.Builder(context).build().apply {
                            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                            prepare()
                            playWhenReady = true
                        }
                    }.getOrNull()
                }
                // Keyed on the player, so the old player is released when the file changes or the
                // viewer closes. A null player has nothing to release.
                DisposableEffect(player) { onDispose { player?.release() } }
                if (player != null) {
                    AndroidView(
                        factory = { ctx -> PlayerView(ctx).apply { this.player = player } },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text(T.s(R.string.s_160), modifier = Modifier.align(Alignment.Center), color = Color.White)
                }
            } else {
                ZoomableImage(file, e.name, onToggleFullscreen = {}, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

private fun setVaultSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVaultKind(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedVault(state: MutableState<VaultEntry?>, value: VaultEntry?) {
    state.value = value
}

private fun setNewVaultName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNewVaultPath(state: MutableState<String>, value: String) {
    state.value = value
}
