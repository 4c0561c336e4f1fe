/*
 * Builds the Compose UI for several app features: a busy bar, quick-access chips, a favorites
 * list, a PIN-locked vault with a file viewer, a storage cleaner, a storage analysis with a donut
 * chart, and a PC transfer settings card. Every screen reads its state from vm.feat and calls
 * Features methods in response to taps, so each composable redraws whenever those observed values
 * change. The vault screen ties several effects together: it loads entries on entry, clears its
 * views when it leaves, polls the PIN lock timer, and starts a background-lock job when the app
 * stops. Small private helpers read or write MutableState holders so that code outside a
 * composable, such as onPinSubmit and vaultListContent, can change the screen's state.
 */
package dev.dalravex.chibifiles

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.style.TextOverflow
import java.io.File
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.Canvas
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily

/** Progress bar + cancel for any in-flight task. */
@Composable fun BusyBar(vm: AppVm) {
  val f = vm.feat
  val s = vm.strings
  // With no task title the elvis return leaves the composable before any layout, so the bar takes
  // no space at all.
  val title = f.busyTitle ?: return
  val pal = LocalPal.current
  Row(
    Modifier.fillMaxWidth().background(pal.card)
      .padding(horizontal = 12.dp, vertical = 6.dp)
      .testTag("busyBar"),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      // Progress is a fraction, and toInt truncates it to a whole percent: 0.427 shows as 42% and
      // 0.999 as 99%.
      Text(
        "$title · ${(f.busyProgress * 100).toInt()}%",
        color = pal.text, fontSize = 12.sp,
      )
      // The lambda form reads busyProgress at draw time, so the bar moves without recomposing the
      // whole row.
      LinearProgressIndicator(
        progress = { f.busyProgress },
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = pal.accent,
      )
    }
    // Cancelling only calls cancelBusy; the bar disappears once busyTitle becomes null.
    TextButton(onClick = { f.cancelBusy() }) {
      Text(s.cancel, color = pal.danger)
    }
  }
}

// ─────────────────────────────── Quick-access places ───────────────────────────────

/** Quick-access chips: the user's favorites first, then recents (skipping duplicates).
 *  Favorites are marked with a star. Loads lazily once shown. */
@Composable
fun PlacesStrip(vm: AppVm) {
    val feat = vm.feat
    val pal = LocalPal.current
    // Keyed on Unit, so loadPlaces runs once when the strip first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { feat.loadPlaces() }
    val favs = feat.favorites
    // Favorites come first and are flagged true; recents whose path is already a favorite are
    // dropped. Example: favorites [/a] and recents [/a, /b] give (/a, star) then (/b, history).
    val items = favs.map { Triple(it.path, it.title, true) } +
        feat.recents
            .filter { r -> favs.none { it.path == r.path } }
            .map { Triple(it.path, it.title, false) }
    // With no favorites and no recents the strip draws nothing, not even its padding.
    if (items.isEmpty()) return
    Row(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("places"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the first 14 entries become chips, so favorites crowd out recents once there are 14
        // or more.
        for ((path, title, isFav) in items.take(14)) {
            // Whether the path is a directory is checked on each click: folders open with the chip
            // title, and anything else, including a path that no longer exists, goes to openFile.
            AssistChip(
                onClick = { if (isDir(File(path))) vm.openPath(path, title) else vm.openFile(path) },
                label = { Text(title, softWrap = false, maxLines = 1) },
                leadingIcon = {
                    Icon(
                        if (isFav) Icons.Default.Star else Icons.Default.History,
                        null,
                        Modifier.size(16.dp),
                        tint = if (isFav) Color(0xFFFFC107) else pal.sub,
                    )
                },
            )
        }
    }
}

// Favorites dedicated screen

@Composable
fun FavoritesScreen(vm: AppVm) {
    // Favorites and recents are both listed here, with only favorites removable.
    val feat = vm.feat; val pal = LocalPal.current
    // Loads the same lists as the places strip; it runs once per visit to this screen.
    LaunchedEffect(Unit) { feat.loadPlaces() }
    Column(Modifier.fillMaxSize().testTag("favorites")) {
        TopBar(T.s(R.string.s_119), onBack = { vm.back() })
        // The rows come from favoritesItems, which appends items directly to this LazyColumn
        // scope.
        LazyColumn(Modifier.fillMaxSize()) { favoritesItems(feat, pal, vm, this) }
    }
}

// ---------- Favorites lazy items contributor ----------
private fun favoritesItems(features: Features, pal: Pal, vm: AppVm, lazyColumn: LazyListScope) {
    // Heading for the favorites section, always present even when the list is empty.
    lazyColumn.item { FavoritesFirstTitle(pal)(this) }
    // The hint replaces the favorites rows only when there are no favorites at all.
    if (features.favorites.isEmpty()) {
        lazyColumn.item { FavoritesHint(pal)(this) }
    }
    // Keys get an "f" prefix here and an "r" prefix for recents because the same path can sit in
    // both lists, and a LazyColumn needs every key to be unique.
    lazyColumn.items(
        features.favorites,
        key = { "f" + it.path },
    ) { f ->
        val p = f.path
        // The directory check runs once per composition of the row, and the click handler uses
        // that captured result.
        val dir = isDir(File(p))
        PlaceRow(
            title = f.title, path = p,
            icon = if (dir) Icons.Default.Folder else Icons.Default.InsertDriveFile,
            onClick = { if (dir) vm.openPath(p) else vm.openFile(p) },
            onClose = { vm.removeFavorite(p) },
        )
    }
    lazyColumn.item { FavoritesSecondTitle(pal)(this) }
    lazyColumn.items(
        features.recents,
        key = { "r" + it.path },
    ) { r ->
        val p = r.path
        val dir = isDir(File(p))
        // The icon follows the stored kind, while the click below follows the live filesystem
        // check, so the two can disagree if the path changed.
        val icon = when (r.kind) {
            "dir" -> Icons.Default.Folder
            else -> Icons.Default.InsertDriveFile
        }
        // Passing a null onClose leaves recents without a remove button.
        PlaceRow(
            title = r.title, path = p, icon = icon,
            onClick = { if (dir) vm.openPath(p) else vm.openFile(p) },
            onClose = null,
        )
    }
}

/**
 * File.isDirectory returns false for missing or unreadable paths, so those are treated as files.
 */
internal fun isDir(f: File): Boolean = f.isDirectory

// ---------- Shared rows ----------
@Composable
internal fun PlaceRow(title: String, path: String, icon: ImageVector, onClick: () -> Unit, onClose: (() -> Unit)? = null) {
    // Draws one clickable row with an icon, a title, and the path shown relative to primary
    // storage.
    val pal = LocalPal.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = pal.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val storagePrefix = FileOps.primaryStorage().absolutePath
            // The primary storage prefix is stripped for display. With a prefix of /sd, the path
            // /sd/Music shows as /Music, and /sd itself becomes blank and shows as /.
            val txt = path.removePrefix(storagePrefix).ifBlank { "/" }
            Text(txt, color = pal.sub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The close button exists only when a callback is given.
        if (onClose != null) IconButton(onClick = onClose) {
            Icon(Icons.Default.Close, T.s(R.string.s_123), tint = pal.sub)
        }
    }
}

/**
 * Shows the PIN-locked vault. It renders a PIN entry form while locked, or settings and the entry
 * list while unlocked, and a full viewer replaces everything when an entry is open. The biometric
 * callbacks are optional, and without them the biometric controls stay hidden or disabled.
 */
@Composable
fun VaultScreen(
    vm: AppVm,
    onBiometricUnlock: (() -> Unit)? = null,
    onEnableBiometric: (() -> Unit)? = null,
) {
    val f = vm.feat
    val pal = LocalPal.current

    // Views are cleared on entry only when no viewer is open, so an entry that is already open
    // survives recomposition; vaultLoad then refreshes the list.
    LaunchedEffect(Unit) {
        if (f.vaultView == null) f.vault.clearViews()
        f.vaultLoad()
    }
    // Clears the vault's views again when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { f.vault.clearViews() }
    }
    // Leaving the vault screen locks it; the app in the background locks it after the chosen minutes.
    DisposableEffect(Unit) { LockVaultOnDispose(f) }
    // This effect is keyed on the lifecycle owner, so it re-registers its observer if the owner
    // changes.
    val owner = LocalLifecycleOwner.current
    // ON_STOP starts onAppBackground with the chosen minutes in vm.scope, and ON_START cancels
    // that job if it is still running, so a quick return to the app keeps the vault open.
    DisposableEffect(owner) {
        var job: Job? = null
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_STOP) job = vm.scope.launch { f.onAppBackground(f.autoLockMin) }
            if (ev == Lifecycle.Event.ON_START) job?.cancel()
        }
        owner.lifecycle.addObserver(obs)
        // The observer is removed on dispose so it stops reacting after the screen is gone.
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // An open entry replaces the whole screen with the viewer
    val view = f.vaultView
    // The early return skips every remember call below, so the PIN drafts and the pending delete
    // are dropped while the viewer is shown and start fresh when it closes.
    if (view != null) {
        val (entry, file) = view
        VaultViewer(entry, file, { f.closeVaultView() })
        return
    }

    // Each state is kept as a MutableState object as well as a delegated var, because onPinSubmit
    // and vaultListContent write to the holder directly.
    val pin1State = remember { mutableStateOf("") }
    var pin1 by pin1State
    val pin2State = remember { mutableStateOf("") }
    var pin2 by pin2State
    val delState = remember { mutableStateOf<VaultEntry?>(null) }
    var del by delState

    Column(Modifier.fillMaxSize().testTag("vault")) {
        TopBar(T.s(R.string.s_124), { vm.back() }) {
            if (f.vaultUnlocked) {
                IconButton(onClick = { f.lockVault() }) {
                    Icon(Icons.Default.Lock, null, tint = pal.accent)
                }
            }
        }

        // While locked, only the PIN form is shown; no entries are listed.
        if (!f.vaultUnlocked) {
            // Lets the keyboard's Done action run the current submit action
            var submit by remember { mutableStateOf<() -> Unit>({}) }
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is decorative, so it has no content description.
                Icon(Icons.Default.Lock, null, Modifier.size(48.dp), tint = pal.accent)
                // The prompt differs between entering an existing PIN and creating the first one.
                Text(
                    if (f.vaultHasPin) T.s(R.string.s_126) else T.s(R.string.s_127),
                    Modifier.padding(12.dp),
                    color = pal.text,
                )
                val opts = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done)
                val acts = KeyboardActions(onDone = { submit() })
                // Input is reduced to digits and capped at 12: typing 12a34 leaves 1234.
                OutlinedTextField(
                    value = pin1,
                    onValueChange = { pin1 = it.filter(Char::isDigit).take(12) },
                    modifier = Modifier.testTag("pin1"),
                    label = { Text(T.s(R.string.s_125)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = opts,
                    keyboardActions = acts,
                    singleLine = true,
                )
                // The confirmation field appears only while no PIN exists yet.
                if (!f.vaultHasPin) {
                    OutlinedTextField(
                        value = pin2,
                        onValueChange = { pin2 = it.filter(Char::isDigit).take(12) },
                        modifier = Modifier.testTag("pin2"),
                        label = { Text(T.s(R.string.s_128)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = opts,
                        keyboardActions = acts,
                        singleLine = true,
                    )
                }

                // Starts from the current lock time so the timer shows on the first frame, before
                // the polling loop runs.
                var lockLeft by remember { mutableStateOf(if (f.vaultHasPin) f.vaultLockMs() else 0L) }
                // The effect restarts whenever vaultHasPin flips. While a PIN exists it re-reads
                // the remaining lock time every 500 ms, and the loop ends once vaultHasPin is
                // false.
                LaunchedEffect(f.vaultHasPin) {
                    while (f.vaultHasPin) {
                        lockLeft = f.vaultLockMs()
                        delay(500L)
                    }
                }
                // The countdown text appears only while a PIN exists and the lock has time left.
                if (f.vaultHasPin && lockLeft > 0L) {
                    Text(
                        f.lockText(lockLeft),
                        Modifier.padding(top = 8.dp).testTag("pinLockTimer"),
                        color = pal.accent,
                    )
                }

                // An existing PIN is checked with PinHasher.valid. A new PIN must pass validNew,
                // and the two drafts must have equal length; both strings are then passed to
                // vaultSetPin.
                val valid = if (f.vaultHasPin) {
                    PinHasher.valid(pin1)
                } else {
                    PinHasher.validNew(pin1) && pin2.length == pin1.length
                }
                // The closure is rebuilt on every recomposition with the current validity, and it
                // is stored in submit so the keyboard's Done action runs the same logic as the
                // button.
                val onSubmit = { onPinSubmit(f, valid, pin1State, pin2State) }
                submit = onSubmit
                // The button is disabled while the input is invalid, but Done still reaches
                // onPinSubmit, which decides for itself whether to act.
                Button(
                    onClick = onSubmit,
                    modifier = Modifier.padding(top = 12.dp).testTag("pinOk"),
                    enabled = valid,
                ) {
                    Text(if (f.vaultHasPin) T.s(R.string.s_017) else T.s(R.string.s_129))
                }

                // The biometric button needs an existing PIN, biometrics switched on, and a
                // callback from the caller.
                if (f.vaultHasPin && f.bioOn && onBiometricUnlock != null) {
                    // This is a second 500 ms poll of the lock time. It runs only while this
                    // branch is composed and is cancelled when the branch leaves.
                    var lockMs by remember { mutableStateOf(f.vaultLockMs()) }
                    LaunchedEffect(Unit) {
                        while (true) {
                            lockMs = f.vaultLockMs()
                            delay(500L)
                        }
                    }
                    // Rounds milliseconds up to whole seconds: 1500 ms gives 2 and 1 ms gives 1.
                    val sec = (lockMs + 999) / 1000
                    // Biometric unlock is refused while the PIN lock is still running.
                    TextButton(
                        onClick = onBiometricUnlock,
                        modifier = Modifier.testTag("bioUnlock"),
                        enabled = lockMs <= 0L,
                    ) {
                        Icon(Icons.Default.Fingerprint, null)
                        Text(
                            when {
                                lockMs <= 0L -> T.s(R.string.s_130)
                                sec < 60L -> T.s(R.string.s_131, sec)
                                else -> T.s(R.string.s_132, (sec + 59) / 60)
                            }
                        )
                    }
                }
                Text(T.s(R.string.s_133), Modifier.padding(top = 16.dp), color = pal.sub, fontSize = 11.sp)
            }
        } else {
            // Unlocked view: the biometric switch, the auto-lock chips, the notes and the entry
            // list.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(T.s(R.string.s_134), Modifier.weight(1f), color = pal.text)
                // The switch mirrors f.bioOn. Turning it on only asks the caller to enroll, so it
                // stays off until bioOn is set elsewhere. Turning it off disables biometrics in
                // the vault, clears the flag and shows a message.
                Switch(
                    checked = f.bioOn,
                    onCheckedChange = { on ->
                        if (on) {
                            onEnableBiometric?.invoke()
                        } else {
                            f.vault.disableBiometric()
                            f.bioOn = false
                            vm.setMessage(T.s(R.string.s_135))
                        }
                    },
                    modifier = Modifier.testTag("bioSwitch"),
                    enabled = onBiometricUnlock != null && onEnableBiometric != null,
                )
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(T.s(R.string.s_136), Modifier.padding(end = 6.dp), color = pal.text, fontSize = 13.sp)
                // There is one chip per AutoLock option, and the selected chip is the one equal to
                // the current autoLockMin.
                for (m in AutoLock.OPTIONS) {
                    FilterChip(
                        selected = f.autoLockMin == m,
                        onClick = { f.setAutoLock(m) },
                        label = { Text(AutoLock.label(m), fontSize = 13.sp) },
                        modifier = Modifier.padding(horizontal = 3.dp).testTag("autolock_$m"),
                    )
                }
            }
            Text(T.s(R.string.s_137), Modifier.padding(horizontal = 16.dp, vertical = 0.dp), color = pal.sub, fontSize = 11.sp)
            Text(T.s(R.string.s_138), Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = pal.sub, fontSize = 12.sp)
            // An indeterminate bar is shown while a vault entry is being prepared for viewing.
            if (f.vaultViewLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    color = pal.accent,
                )
            }

            // Folder navigation and folder deletion are local screen state, passed down as holders
            // so the list rows can set them.
            val openFolderState = remember { mutableStateOf<String?>(null) }
            var openFolder by openFolderState
            val delFolderState = remember { mutableStateOf<String?>(null) }
            var delFolder by delFolderState

            // Only entries with a non-empty folder are grouped, and they are keyed by their
            // topFolder.
            val folders = f.vaultItems.filter { it.folder.isNotEmpty() }.groupBy { it.topFolder }
            val current = openFolder
            // Inside an open folder, every entry whose topFolder matches is listed in one flat
            // list. At the root, only entries with an empty folder are shown.
            val shown = if (current != null) {
                f.vaultItems.filter { it.topFolder == current && it.folder.isNotEmpty() }
            } else {
                f.vaultItems.filter { it.folder.isEmpty() }
            }

            // A tappable header leads back to the root by clearing the open folder.
            val open = openFolder
            if (open != null) {
                Row(
                    Modifier.fillMaxWidth().clickable { openFolder = null }.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.ArrowBack, null, tint = pal.accent)
                    Text(T.s(R.string.s_139, open), color = pal.text, fontSize = 15.sp)
                }
            }

            // The weight gives the list the remaining height, and the bottom padding leaves 88 dp
            // of empty space after the last row.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 88.dp)) {
                vaultListContent(f, folders, shown, pal, openFolderState, delFolderState, delState)
            }

            // Confirming a folder deletion also resets openFolder, so the view returns to the root
            // rather than staying in a folder that no longer exists.
            val top = delFolder
            if (top != null) {
                AlertDialog(
                    onDismissRequest = { delFolder = null },
                    confirmButton = {
                        TextButton(onClick = {
                            f.vaultDeleteFolder(top)
                            delFolder = null
                            openFolder = null
                        }) { Text(stringResource(android.R.string.ok), color = pal.accent) }
                    },
                    dismissButton = {
                        TextButton(onClick = { delFolder = null }) { Text(stringResource(android.R.string.cancel)) }
                    },
                    title = { Text(T.s(R.string.s_145, top)) },
                    text = { Text(T.s(R.string.s_146)) },
                )
            }
        }
    }

    // The entry delete dialog sits outside the Column, so it can show over either branch once a
    // row sets delState.
    val e = del
    if (e != null) {
        AlertDialog(
            onDismissRequest = { del = null },
            confirmButton = {
                TextButton(onClick = {
                    f.vaultDelete(e)
                    del = null
                }) { Text(stringResource(android.R.string.ok), color = pal.accent) }
            },
            dismissButton = {
                TextButton(onClick = { del = null }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(T.s(R.string.s_147, e.name)) },
            text = { Text(T.s(R.string.s_148)) },
        )
    }
}

/**
 * Reads a state holder's value from a plain function, outside composable scope.
 */
private fun vaultPinValue(state: MutableState<String>): String = state.value
/**
 * Same read, used for the confirmation draft.
 */
private fun vaultPinConfirmValue(state: MutableState<String>): String = state.value
private fun vaultEntryValue(state: MutableState<VaultEntry?>): VaultEntry? = state.value

private fun readLockMs(state: MutableState<Long>): Long = state.value
private fun writeLockMs(state: MutableState<Long>, ms: Long) { state.value = ms }

/**
 * Runs the PIN action for both the button and the keyboard's Done key. It unlocks with an existing
 * PIN or sets a new one from the two drafts.
 */
private fun onPinSubmit(
  features: Features,
  valid: Boolean,
  p: MutableState<String>,
  confirm: MutableState<String>,
) {
  // With a PIN set and a positive vaultLockMs(), the input goes straight to vaultUnlock and both
  // fields are kept as typed; otherwise nothing happens unless valid.
  if (features.vaultHasPin && features.vaultLockMs() > 0) {
    // While a lock is active the attempt is forwarded even when it is invalid, and the drafts are
    // left as typed.
    features.vaultUnlock(vaultPinValue(p))
  } else if (valid) {
    if (features.vaultHasPin) features.vaultUnlock(vaultPinValue(p))
    else features.vaultSetPin(vaultPinValue(p), vaultPinConfirmValue(confirm))
    // Both drafts are cleared only after a valid submit, so a new PIN's confirmation never carries
    // over into the next entry.
    p.value = ""
    confirm.value = ""
  }
}

/**
 * Reads the selected folder name; null means the root view.
 */
private fun selectedDirValue(state: MutableState<String?>): String? = state.value
private fun vaultQueryValue(state: MutableState<String>): String = state.value

private fun LazyListScope.vaultListContent(
  features: Features, groups: Map<String, List<VaultEntry>>, entries: List<VaultEntry>,
  pal: Pal, selectedDirState: MutableState<String?>, delFolderState: MutableState<String?>, delState: MutableState<VaultEntry?>,
) {
  // The empty-vault title checks the whole vault, not the filtered list, so an empty folder shows
  // no title.
  if (features.vaultItems.isEmpty()) item { VaultItemTitle(pal) }

  // ── Directories, shown only while no directory is selected ──
  if (selectedDirValue(selectedDirState) == null) {
    // Folder rows appear only at the root. They are sorted by name and keyed with a dir_ prefix so
    // they cannot collide with entry keys.
    val dirs = groups.keys.sorted()
    items(dirs.size, key = { "dir_${dirs[it]}" }) { i ->
      VaultFolderItem(i, dirs, groups, selectedDirState, pal, features, delFolderState)
    }
  }

  // ── File list ──
  items(entries.size, key = VaultItemKey({ it.id }, entries), contentType = VaultItemContentType({ null }, entries)) { i ->
    VaultItemContent(entries, features, pal, delState, i)
  }
}

// Full-screen viewer for vault files: zoomable images, ExoPlayer video, a top bar with
// the name, and FLAG_SECURE on the window while open.
@Composable
fun VaultViewer(e: VaultEntry, file: File, onClose: () -> Unit) {
    // The viewer needs the hosting Activity's window, which it gets from the local context.
    val context = LocalContext.current
    // System back closes the viewer through the same callback as the top bar.
    BackHandler(onBack = onClose)
    DisposableEffect(Unit) {
        // FLAG_SECURE is added only when the context is an Activity; it blocks screenshots and
        // display on non-secure screens while set. The disposal result comes from
        // ClearWindowFlagOnDispose(window).
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ClearWindowFlagOnDispose(window)
    }
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).testTag("vaultViewer"),
        verticalArrangement = Arrangement.Top,
    ) {
        TopBar(title = e.name, onBack = onClose)
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The choice between video and image depends only on the entry's name, as judged by
            // Vault.viewKind.
            if (Vault.viewKind(e.name) == Vault.Companion.ViewKind.VIDEO) {
                // Null when the player can't be built; a message is shown instead.
                val player = remember(file) {
                    // Any failure while building or preparing the player becomes null.
                    // remember(file) rebuilds the player only when the file changes.
                    runCatching {
                        ExoPlayer.Builder(context).build().apply {
                            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                            prepare()
                            playWhenReady = true
                        }
                    }.getOrNull()
                }
                // Keyed on the player, so the old player is released on dispose or whenever it is
                // replaced.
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
                // Everything that is not a video goes to the zoomable image view, and the
                // fullscreen toggle does nothing here.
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

/**
 * Lists cleanup candidates by mode and deletes the selected ones after a confirmation. In cache
 * mode it shows controls for the app's own cache instead.
 */
@Composable
fun CleanerScreen(vm: AppVm) {
    val f = vm.feat
    val p = LocalPal.current
    val confirmOpen = remember { mutableStateOf(false) }
    // A scan starts only when there are no results and none is running, so coming back to the
    // screen keeps the last results.
    LaunchedEffect(Unit) { if (f.cleanItems.isEmpty() && !f.cleanRunning) { f.scanClean() } }
    Column(
        modifier = Modifier.fillMaxSize().testTag("cleaner"),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The top bar action opens the trash screen.
        TopBar(title = T.s(R.string.s_093), onBack = { vm.back() }, actions = {
            TextButton(
                onClick = { vm.go(Screen.Trash) },
                modifier = Modifier.testTag("cleanTrash"),
            ) { CleanTrashLabel(p) }
        })
        // Mode chips.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            // Each mode chip starts a new scan in that mode.
            for (m in CleanMode.values()) FilterChip(
                selected = f.cleanMode == m, onClick = { f.scanClean(m) },
                label = { Text(m.title, softWrap = false, maxLines = 1) }, modifier = Modifier.testTag("clean_" + m.name)
            )
        }
        // Big-files size threshold picker (shown only in the BIG mode).
        if (f.cleanMode == CleanMode.BIG) Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(T.s(R.string.s_095), color = p.sub, fontSize = 12.sp)
            // Changing the threshold triggers a rescan. Values of 1000 and above use the other
            // label with mb/1000, so 1000 is passed as 1.
            for (mb in listOf(50, 100, 250, 500, 1000)) FilterChip(
                selected = f.bigMb == mb,
                onClick = { f.setBigThreshold(mb); f.scanClean() },
                label = {
                    Text(
                        if (mb >= 1000) T.s(R.string.s_096, mb / 1000) else T.s(R.string.s_097, mb),
                        softWrap = false, maxLines = 1
                    )
                }
            )
        }
        // Summary line.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // While a scan runs, a progress text replaces the counts of items and selected files
            // and the selected size.
            Text(
                if (f.cleanRunning) T.s(R.string.s_098) else T.s(
                    R.string.s_099,
                    f.cleanItems.size, f.cleanSelected.size, formatSize(f.cleanSelectedBytes)
                ),
                modifier = Modifier.weight(1f).testTag("cleanSummary"), color = p.sub, fontSize = 12.sp
            )
            // Select all is disabled when there is nothing listed.
            TextButton(
                onClick = { f.selectAllClean() }, modifier = Modifier.testTag("cleanSelectAll"),
                enabled = f.cleanItems.isNotEmpty()
            ) { CleanSelectAllLabel() }
        }
        if (f.cleanRunning) LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), color = p.accent
        )
        // Cache mode replaces the list and the delete button with its own panel.
        if (f.cleanMode == CleanMode.CACHE) {
            // Cache mode: clear our own cache or open the system storage settings.
            val ask = remember { mutableStateOf(false) }
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("cacheMode"),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start
            ) {
                Text(T.s(R.string.s_101, formatSize(f.ownCache)), color = p.text)
                Button(onClick = { ask.value = true }, modifier = Modifier.fillMaxWidth().testTag("clearOwnCache")) {
                    Icon(Icons.Default.Delete, contentDescription = null); Spacer(Modifier.width(8.dp))
                    Text(T.s(R.string.s_102))
                }
                Text(T.s(R.string.s_103), color = p.sub, fontSize = 12.sp)
                OutlinedButton(onClick = { f.openSystemStorage() }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.Apps, contentDescription = null); Spacer(Modifier.width(8.dp))
                    Text(T.s(R.string.s_104))
                }
                Text(T.s(R.string.s_105), color = p.sub, fontSize = 12.sp)
            }
            // After clearing, the shown size is re-read through cacheSize, so the figure updates
            // right away.
            if (ask.value) AlertDialog(
                onDismissRequest = { ask.value = false },
                confirmButton = {
                    TextButton(
                        onClick = { ask.value = false; f.clearOwnCache(); f.setOwnCache(f.cacheSize()) },
                        modifier = Modifier.testTag("clearOwnCacheOk")
                    ) { CacheClearLabel() }
                },
                dismissButton = { TextButton(onClick = { ask.value = false }) { Text(T.s(R.string.cancel_action)) } },
                title = { Text(T.s(R.string.s_106)) },
                text = { Text(T.s(R.string.s_107, formatSize(f.ownCache))) }
            )
        } else {
            // The list takes the remaining height so the delete button stays at the bottom.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // The empty notice appears only after a scan finishes with nothing found.
                if (!f.cleanRunning && f.cleanItems.isEmpty()) item { CleanEmptyNotice(p) }
                // CleanerItemContent returns a row renderer that takes the item scope and an
                // index. Rows are keyed by path, so the paths must be unique.
                val row = CleanerItemContent(f.cleanItems, f, p)
                items(f.cleanItems.size, key = { f.cleanItems[it].path }) { i -> row(this, i) }
            }
            // The delete button only opens the confirmation dialog; nothing is deleted until it is
            // confirmed.
            Button(
                onClick = { confirmOpen.value = true },
                modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("cleanDelete"),
                enabled = f.cleanSelected.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = p.danger)
            ) {
                Icon(Icons.Default.Delete, contentDescription = null); Spacer(Modifier.width(8.dp))
                Text(T.s(R.string.s_110, f.cleanSelected.size))
            }
        }
    }
    // The confirmation sits outside the Column, and its title uses plural rules for the number
    // selected.
    if (confirmOpen.value) {
        AlertDialog(
            onDismissRequest = { confirmOpen.value = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmOpen.value = false; f.deleteCleanSelected() },
                    modifier = Modifier.testTag("cleanConfirm")
                ) { CleanConfirmLabel(p) }
            },
            dismissButton = { TextButton(onClick = { confirmOpen.value = false }) { Text(T.s(R.string.cancel_action)) } },
            title = { Text(T.p(R.plurals.pl_delete_files, f.cleanSelected.size)) },
            text = { Text(T.s(R.string.s_111, formatSize(f.cleanSelectedBytes))) }
        )
    }
}

/**
 * Shows the storage breakdown: a donut, used and total space, one row per category, and optional
 * notices.
 */
@Composable
fun AnalyzeScreen(vm: AppVm) {
    val f = vm.feat; val pal = LocalPal.current
    // Analysis starts every time the screen enters composition.
    LaunchedEffect(Unit) { f.analyze() }
    Column(Modifier.fillMaxSize().testTag("analyze")) {
        TopBar(T.s(R.string.s_112), { vm.back() }) {
            // a manual re-scan replaces the cached report
            IconButton(onClick = { f.analyze() }) {
                Icon(analyzeButtonIconVector(pal.fg), stringResource(R.string.cd_rescan),
                    Modifier.size(22.dp))
            }
        }
        val r = f.report
        // Without a report, a spinner shows during analysis and an empty-state text otherwise.
        if (r == null) Box(Modifier.fillMaxSize(), Alignment.Center) {
            if (f.analyzing) CircularProgressIndicator(color = pal.accent)
            else Text(T.s(R.string.s_114), color = pal.sub)
        } else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { ReportHeader(r, pal) }
            // The usage-access notice appears only when app sizes are unknown and the build flavor
            // has app features.
            if (!r.appsKnown && Flavor.appsFeatures) item { AppsNotice(pal, f) }
            // Categories keep the map's order and are keyed by enum name.
            val parts = r.parts.entries.toList()
            items(parts.size,
                key = { i -> parts[i].key.name }) { i ->
                storageRow(parts, i, pal)
            }
            item { VaultNotice(vm) }
        }
    }
}

/**
 * Draws each category as an arc of a ring, sized by its share of the total.
 */
@Composable
fun Donut(parts: Map<StorageCat, Long>, modifier: Modifier) {
    // The sum is raised to at least 1 to avoid dividing by zero; when all values are zero, every
    // sweep is 0 and nothing is drawn.
    val total = parts.values.sum().coerceAtLeast(1L)
    Canvas(modifier) {
        // The stroke is 16% of the shorter side, and the arc box is inset by one stroke so the
        // ring fits. On a 200 by 100 canvas the stroke is 16, the box is 84 by 84, and its
        // top-left corner is at (58, 8).
        val stroke = size.minDimension * 0.16f
        val arcSize = Size(size.minDimension - stroke, size.minDimension - stroke)
        val tl = Offset((size.width - arcSize.width) / 2, (size.height - arcSize.height) / 2)
        // start at 12 o'clock; skip slivers and leave a small gap between slices
        var start = -90f
        parts.forEach { (c, v) ->
            val sweep = v * 360f / total
            // Slices of 0.3 degrees or less are skipped but still advance start. Drawn slices lose
            // 0.6 degrees, which leaves a visible gap before the next one.
            if (sweep > 0.3f) drawArc(Color(c.color), start, sweep - 0.6f, false, tl, arcSize,
                style = Stroke(width = stroke))
            start += sweep
        }
    }
}

/**
 * Small fixed labels used by the cleaner screen and its dialogs.
 */
@Composable fun CleanTrashLabel(p: Pal) = Text(T.s(R.string.s_539), color = p.accent)
@Composable fun CleanSelectAllLabel() = Text(T.s(R.string.clean_select_all))
@Composable fun CacheClearLabel() = Text(T.s(R.string.s_108))
@Composable fun CleanConfirmLabel(p: Pal) = Text(T.s(R.string.s_003), color = p.danger)
@Composable fun CleanEmptyNotice(p: Pal) =
    Text(T.s(R.string.clean_empty), Modifier.padding(24.dp).testTag("cleanEmpty"), color = p.sub)

/** The rescan icon with its path filled in [tint]. */
fun analyzeButtonIconVector(tint: Color): ImageVector {
    // Takes the first node of the Refresh icon as a path and rebuilds it with a solid fill in the
    // given colour. The 24 by 24 viewport matches the source icon's coordinates.
    val path = Icons.Filled.Refresh.root.first() as VectorPath
    return ImageVector.Builder("rescan", 24.dp, 24.dp, 24f, 24f).addPath(path.pathData, fill = SolidColor(tint)).build()
}

/** Used and total space over the donut of the parts. */
@Composable
fun ReportHeader(r: StorageReport, pal: Pal) {
    // Puts a 180 dp donut above a centred summary of used and total space.
    Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Donut(r.parts, Modifier.size(180.dp))
        // Used space is the total minus FREE, with FREE counted as 0 if missing: a total of 64 GB
        // with 20 GB free reads as 44 GB used.
        Text(T.s(R.string.analyze_used, formatSize(r.total - (r.parts[StorageCat.FREE] ?: 0L)), formatSize(r.total)),
            Modifier.padding(top = 12.dp).testTag("analyzeUsed"), color = pal.text, fontSize = 16.sp)
    }
}

/** App sizes need usage access: the notice opens its system screen. */
@Composable
fun AppsNotice(pal: Pal, f: Features) {
    // Explains why app sizes are missing and offers a way to grant usage access.
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(T.s(R.string.analyze_apps_notice), color = pal.sub, fontSize = 12.sp)
        // runCatching swallows a failed launch, for example when no settings screen handles the
        // action. NEW_TASK lets the activity start from a context that is not an Activity.
        TextButton(onClick = {
            runCatching { f.ctx.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }) { Text(T.s(R.string.s_476)) }
    }
}

/** One category: its colour, title, size and share of the total. */
@Composable
fun storageRow(parts: List<Map.Entry<StorageCat, Long>>, i: Int, pal: Pal) {
    // The total includes every category, FREE among them, so each share is a share of the whole
    // storage and not of used space.
    val (c, v) = parts[i]
    val total = parts.sumOf { it.value }.coerceAtLeast(1L)
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("cat_" + c.name), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).background(Color(c.color), CircleShape))
        Text(c.title, Modifier.weight(1f).padding(start = 12.dp), color = pal.text)
        // Integer division truncates: 333 of 1000 shows as 33%.
        Text("${formatSize(v)} · ${v * 100 / total}%", color = pal.sub, fontSize = 13.sp)
    }
}

/**
 * A fixed note under the analysis list about vault contents.
 */
@Composable
fun VaultNotice(vm: AppVm) =
    Text(T.s(R.string.analyze_vault_notice), Modifier.padding(vertical = 12.dp), color = LocalPal.current.sub, fontSize = 12.sp)

/**
 * The settings card keeps editable drafts that are seeded from f.pc once. They are not re-read
 * while the card stays composed, so changes made elsewhere do not replace what has been typed.
 */
@Composable fun PcSettingsCard(vm: AppVm) {
    val f = vm.feat; val pal = LocalPal.current
    var host by remember { mutableStateOf(f.pc.host) }; var port by remember { mutableStateOf(f.pc.port.toString()) }
    var token by remember { mutableStateOf(f.pc.token) }; var folder by remember { mutableStateOf(f.pc.folder) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pal.card).padding(12.dp).testTag("pcSettings")) {
        Text(T.s(R.string.s_018), color = pal.text, fontSize = 15.sp)
        Text(T.s(R.string.s_149),
            color = pal.sub, fontSize = 12.sp)
        Text(T.s(R.string.s_150),
            color = pal.sub, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        // Итоговый путь сохранения: одна строка, не влезающий по ширине хвост обрезается многоточием.
        val pathPreview = "…\\ChibiFiles_Входящие\\" +
            (if (folder.isBlank()) "" else folder + "\\") + T.s(R.string.s_152)
        // The preview is shown in monospace on a single line, ending in an ellipsis when it does
        // not fit.
        Text(pathPreview, color = pal.sub, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().testTag("pcPath"))
        // The host is kept as typed here and trimmed only when saved.
        OutlinedTextField(host, { host = it }, label = { Text(T.s(R.string.s_151)) }, singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).testTag("pcHost"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The port draft keeps digits only, capped at five: typing 80a80 gives 8080.
            OutlinedTextField(port, { port = it.filter(Char::isDigit).take(5) },
                label = { Text(T.s(R.string.s_153)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.width(110.dp).testTag("pcPort"))
            OutlinedTextField(folder, { folder = it }, label = { Text(T.s(R.string.s_154)) }, singleLine = true,
                modifier = Modifier.weight(1f).testTag("pcFolder"))
        }
        // The token is masked while typed and stored as text in the draft.
        OutlinedTextField(token, { token = it }, label = { Text(T.s(R.string.s_155)) },
            visualTransformation = PasswordVisualTransformation(), singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("pcToken"))
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Saving and testing both build the config from the current drafts.
            Button({ savePcSettings(f, host, port, token, folder) }, modifier = Modifier.testTag("pcSave")) { Text(T.s(R.string.s_156)) }
            // The test button saves first, so the test runs after savePc has received these
            // values.
            OutlinedButton({ savePcAndTest(f, host, port, token, folder) }, modifier = Modifier.testTag("pcTest")) { Text(T.s(R.string.s_157)) }
            // Only sets a flag on Features; the help itself is shown elsewhere.
            TextButton({ f.pcSetupHelp = true }) { Text(T.s(R.string.s_158)) }
        }
    }
}

private fun setPcHost(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPcPort(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPcUser(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPcKey(state: MutableState<String>, value: String) {
    state.value = value
}

// The card passes its drafts as strings; the fields are named, so token and folder land in their own fields.
private fun pcConfigOf(host: String, port: String, token: String, folder: String): PcConfig =
    PcConfig(
        host = host.trim(),
        port = port.trim().toIntOrNull() ?: PcSend.DEFAULT_PORT,
        token = token.trim(),
        folder = folder.trim(),
    )

/**
 * The config is built from trimmed drafts. A blank or non-numeric port falls back to
 * PcSend.DEFAULT_PORT, while any digits parse as they are, even above 65535.
 */
private fun savePcSettings(features: Features, host: String, port: String, token: String, folder: String) {
    features.savePc(pcConfigOf(host, port, token, folder))
}

/**
 * Calls savePc before testPc, so the test always follows a save of the same drafts.
 */
private fun savePcAndTest(features: Features, host: String, port: String, token: String, folder: String) {
    features.savePc(pcConfigOf(host, port, token, folder))
    features.testPc()
}
