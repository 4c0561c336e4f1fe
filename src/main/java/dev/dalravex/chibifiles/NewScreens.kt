/*
 * Compose screens for a file manager: archive password dialogs, a browser of installed apps
 * grouped by permission, a plain text editor, a PDF page viewer, a file properties page with
 * checksums, and a QR scanner. Each screen keeps its own remembered Compose state. Slow work
 * (loading, walking folders, rendering, hashing, saving) runs in coroutines on the IO or Default
 * dispatcher, and the results are written back into that state, which recomposes the UI.
 * Navigation and messages go through AppVm calls such as back, setMessage and toast.
 */
package dev.dalravex.chibifiles

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import java.io.File
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.activity.compose.BackHandler
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.text.font.FontFamily
import dev.dalravex.chibifiles.T.s
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import java.security.MessageDigest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.saveable.rememberSaveable
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.net.URI

/** Copy text to the clipboard. */
internal fun copyText(ctx: Context, label: String, s: String) {
    // Android returns a ClipboardManager for CLIPBOARD_SERVICE, so the cast holds for any Context.
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The label becomes the clip's description, the text is stored as plain text, and it replaces
    // whatever primary clip was there before.
    cm.setPrimaryClip(ClipData.newPlainText(label, s))
}

/**
 * Shows the zip dialog while vm.feat.zipAsk is non-null and the extract dialog while
 * vm.feat.extractAsk is non-null. The two are checked independently, and dismissing or cancelling
 * either one sets its own field back to null.
 */
@Composable
fun ArchiveDialogs(vm: AppVm) {
    val feat = vm.feat
    // Destructures zipAsk. Only its first component, the list of paths, is used here.
    feat.zipAsk?.let { (paths, _) ->
        var pw by remember { mutableStateOf("") }
        var pw2 by remember { mutableStateOf("") }
        // Blank means no password; a non-blank password must be entered twice and match.
        val okEnabled = pw.isEmpty() || pw == pw2
        // Example: pw "" enables OK and calls zipDo(null). pw "ab" with pw2 "a" disables OK. pw2
        // "ab" enables it again and calls zipDo("ab").
        AlertDialog(onDismissRequest = { feat.zipAsk = null },
            title = { Text(T.s(R.string.zip_title)) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Shows the number of selected paths through the s_391 format string.
                    Text(T.s(R.string.s_391, paths.size), fontSize = 13.sp)
                    OutlinedTextField(pw, { pw = it }, label = { Text(T.s(R.string.zip_password)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("zipPw"))
                    // The second field appears only once a password is typed. If pw is cleared
                    // again, pw2 keeps its hidden value, but okEnabled is true because pw is
                    // empty. isError stays off while pw2 is empty, even though OK is still
                    // disabled.
                    if (pw.isNotEmpty()) OutlinedTextField(pw2, { pw2 = it }, label = { Text(T.s(R.string.zip_password2)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        isError = pw2.isNotEmpty() && pw2 != pw,
                        modifier = Modifier.fillMaxWidth().testTag("zipPw2"))
                }
            },
            confirmButton = { TextButton(onClick = { feat.zipDo(pw.takeIf { it.isNotEmpty() }) }, enabled = okEnabled, modifier = Modifier.testTag("zipOk")) { Text(T.s(R.string.zip_ok)) } },
            dismissButton = { TextButton(onClick = { feat.zipAsk = null }) { Text(T.s(R.string.btn_cancel)) } })
    }
    // extractAsk pairs a zip path with a flag, and the flag only switches the title. The field is
    // keyed on both values, so a new archive or a change of flag starts it empty.
    feat.extractAsk?.let { (zipPath, prompted) ->
        var pw by remember(zipPath, prompted) { mutableStateOf("") }
        AlertDialog(onDismissRequest = { feat.extractAsk = null },
            title = { Text(if (prompted) T.s(R.string.s_065) else T.s(R.string.s_395)) },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Only the archive's file name is shown, not its directory.
                    Text(File(zipPath).name, fontSize = 13.sp)
                    // OK is enabled only for a non-empty password, which is passed to feat.unzip
                    // exactly as typed.
                    OutlinedTextField(pw, { pw = it }, label = { Text(T.s(R.string.s_394)) },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth().testTag("unzipPw"))
                }
            },
            confirmButton = { TextButton(onClick = { feat.unzip(zipPath, pw) }, enabled = pw.isNotEmpty(), modifier = Modifier.testTag("unzipPwOk")) { Text(T.s(R.string.s_395)) } },
            dismissButton = { TextButton(onClick = { feat.extractAsk = null }) { Text(T.s(R.string.btn_cancel)) } })
    }
}

@Composable
fun AppPermsScreen(vm: AppVm) {
    // Lists apps by permission group. The app list is either a preset or loaded once in the
    // background. Chips pick the group and switch system apps on or off. Every count and row is
    // derived from the filtered list on each recomposition.
    val pal = LocalPal.current
    val context = LocalContext.current
    // When AppPermsTestHook.preset is non-null, the effect below skips loading and the preset is
    // shown as is.
    var appPerms by remember { mutableStateOf(AppPermsTestHook.preset) }
    var selectedGroup by remember { mutableStateOf(PermGroup.CAMERA) }
    var showSystem by remember { mutableStateOf(false) }
    var showHint by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once while the screen stays composed. The loader is built with
    // the context and invoked with the IO coroutine scope as its argument.
    LaunchedEffect(Unit) {
        if (appPerms == null) appPerms = withContext(Dispatchers.IO) { AppPermsLoader(context)(this) }
    }
    Column(Modifier.fillMaxSize().background(pal.bg).testTag("appPerms")) {
        TopBar(T.s(R.string.s_430), { vm.back() })
        val list = appPerms
        // While the list is null, only the top bar and an indeterminate progress bar are shown.
        if (list == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = pal.accent)
        } else {
            // System apps are dropped unless showSystem is on. The chip counts, the header and the
            // list all derive from visible, so toggling that chip changes all of them.
            val visible = list.filter { showSystem || !it.isSystem }
            // The palette counts as dark when background luminance is below 0.5. Selected chips
            // then use black label text on the accent colour, and white text otherwise.
            val dk = pal.bg.luminance() < 0.5f
            Row(
                horizontalArrangement = Arrangement.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One chip per PermGroup entry in declaration order. The number is how many
                // visible apps include that group, so three visible camera apps give the camera
                // title followed by 3.
                PermGroup.entries.forEach { g ->
                    val count = visible.count { g in it.groups }
                    // remember(g) keeps one click lambda per group across recompositions, so the
                    // chip does not receive a new lambda on every pass.
                    FilterChip(
                        selected = selectedGroup == g,
                        onClick = remember(g) {{ selectedGroup = g }},
                        modifier = Modifier
                            .padding(horizontal = 3.dp)
                            .height(32.dp)
                            .testTag("perm_${g.name}"),
                        label = { Text("${g.title} $count", fontSize = 13.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = pal.accent,
                            selectedLabelColor = if (dk) Color.Black else Color.White,
                            labelColor = pal.text,
                        ),
                    )
                }
                // Toggling system apps keeps the selected group. The filtered list can therefore
                // become empty, and then it shows the note item.
                FilterChip(
                    selected = showSystem,
                    onClick = remember {{ showSystem = !showSystem }},
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .height(32.dp)
                        .testTag("permSystem"),
                    label = { Text(T.s(R.string.perm_system_apps), fontSize = 13.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = pal.accent,
                        selectedLabelColor = if (dk) Color.Black else Color.White,
                        labelColor = pal.text,
                    ),
                )
            }
            // Header for the selected group; tapping it toggles the hint text below.
            val selected = visible.filter { selectedGroup in it.groups }
            Row(
                Modifier.fillMaxWidth().clickable(onClick = remember {{ showHint = !showHint }})
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header combines the group title with a pluralised count of the apps
                // currently listed under it.
                Text(
                    T.s(R.string.s_431, selectedGroup.title, T.p(R.plurals.apps_count, selected.size)),
                    color = pal.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The icon carries only a content description. Clicks are handled by the whole
                // row.
                Icon(Icons.Filled.Info, contentDescription = T.s(R.string.s_432), tint = pal.sub, modifier = Modifier.size(18.dp))
            }
            if (showHint) {
                Text(
                    T.s(R.string.s_433),
                    color = pal.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp).testTag("permHint"),
                )
            }
            // weight(1f) gives the list the height left under the chips and header. The 88dp
            // bottom padding leaves space below the last card.
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 88.dp),
                modifier = Modifier.weight(1f),
            ) {
                // With no matching app, a single note item takes the place of an empty list.
                if (selected.isEmpty()) item {
                    with(AppPermsNoteItem(pal)) { Content() }
                }
                // Items are keyed by packageName, so each package may appear only once: LazyColumn
                // throws on duplicate keys.
                items(selected, key = { it.packageName }) { app ->
                    AppPermsItemContent(app, pal, context, vm, dk, selectedGroup)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PermChips(groups: List<PermGroup>, current: PermGroup, dark: Boolean) {
    // A wrapping row of non-clickable labels, one per group. The current group is marked by a
    // stronger fill, a border and bold text.
    FlowRow(
        Modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        groups.forEach { g ->
            val base = permColor(g); val sel = g == current
            // Fill alpha is 0.32 for the current group and 0.16 for the others, over the group's
            // base colour.
            val bg = base.copy(alpha = if (sel) 0.32f else 0.16f)
            // On a light background the group colour is darkened for contrast
            val textCol = if (dark) base else base.copy(red = base.red * 0.55f, green = base.green * 0.55f, blue = base.blue * 0.55f)
            // The border is added only for the current group, before padding, so it follows the
            // rounded background edge.
            Text(
                g.title,
                Modifier.background(bg, RoundedCornerShape(8.dp))
                    .then(if (sel) Modifier.border(1.dp, base, RoundedCornerShape(8.dp)) else Modifier)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = textCol,
                fontSize = 12.sp,
                fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}

// ---------------------------------------------------------------- text editor

// Accessors for the editor's state holders.
private fun MutableState<TextFiles.Loaded?>.get(): TextFiles.Loaded? = value
private fun <T> MutableState<T>.set(newValue: T) { value = newValue }
/**
 * text and savedText have the same receiver type and both return value. Which state a call reads
 * depends only on the receiver it is given.
 */
private fun MutableState<String>.text(): String = value
private fun MutableState<String>.savedText(): String = value
private fun MutableState<Boolean>.asking(): Boolean = value

@Composable
fun TextEditorScreen(vm: AppVm, path: String) {
    // Keeps the loaded file, the edited text and the last saved text in separate states and
    // derives dirty from them. Both the top-bar back button and the system back button go through
    // the unsaved-changes question while dirty.
    val pal = LocalPal.current
    val file = remember(path) { File(path) }
    // These three states are keyed on path, so opening another file starts from a blank, unloaded
    // editor.
    val loadedS = remember(path) { mutableStateOf<TextFiles.Loaded?>(null) }
    val textS = remember(path) { mutableStateOf("") }
    val savedTextS = remember(path) { mutableStateOf("") }
    val askLeaveS = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Loaded, text and saved text are set together, so dirty is false right after loading.
    LaunchedEffect(path) {
        val loadedNow = withContext(Dispatchers.IO) { loadTextFile(file) }
        loadedS.set(loadedNow)
        textS.set(loadedNow.text)
        savedTextS.set(loadedNow.text)
    }

    // dirty is false while loading and always false for read-only files. For an editable file, one
    // changed character from the saved text makes it true.
    val dirty = loadedS.get()?.let { !it.readOnly && textS.text() != savedTextS.savedText() } ?: false

    Column(
        Modifier.fillMaxSize().testTag("textEditor"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A bullet after the file name marks unsaved changes.
        TopBar(file.name + if (dirty) " •" else "",
            onBack = { guardedExit(dirty, vm, askLeaveS) },
            actions = { TextEditorActions(scope, file, textS, savedTextS, vm, dirty, path, loadedS, pal) })
        // The loader's optional note is shown above the editor when present.
        loadedS.get()?.note?.let {
            Text(it, Modifier.padding(horizontal = 12.dp, vertical = 4.dp).testTag("textNote"), color = pal.sub, fontSize = 12.sp)
        }
        if (loadedS.get() == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = pal.accent)
        } else {
            val monoStyle = LocalTextStyle.current.copy(
                color = pal.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace
            )
            // Edits are dropped unless the loaded file is writable. readOnly falls back to true if
            // nothing is loaded, though this branch is reached only after loading.
            OutlinedTextField(
                value = textS.text(), onValueChange = { if (loadedS.get()?.readOnly == false) textS.set(it) },
                modifier = Modifier.fillMaxSize().padding(8.dp).testTag("textField"),
                readOnly = loadedS.get()?.readOnly ?: true, textStyle = monoStyle,
            )
        }
    }
    // The handler is enabled only while dirty, so a clean editor lets system back pass to the next
    // handler.
    BackHandler(dirty) { askLeaveS.set(true) }
    if (askLeaveS.asking()) {
        // Dismissing only closes the question and stays in the editor. Save leaves only after a
        // successful write, and Discard leaves without writing.
        AlertDialog(onDismissRequest = { askLeaveS.set(false) }, title = { Text(T.s(R.string.text_unsaved)) }, text = null,
            confirmButton = { TextButton(onClick = {
                askLeaveS.set(false)
                saveText(scope, file, textS, vm, savedTextS) { vm.back() }
            }, modifier = Modifier.testTag("textLeaveSave")) { Text(T.s(R.string.text_save)) } },
            dismissButton = { TextButton(onClick = { askLeaveS.set(false); vm.back() }, modifier = Modifier.testTag("textDiscard")) {
                Text(T.s(R.string.text_discard))
            } })
    }
}

/**
 * Writes the current text on IO, with runCatching turning any exception into a false result.
 * Success records the text as saved, which clears dirty, and runs onDone. Failure warns with the
 * file name.
 */
private fun save(
    scope: CoroutineScope,
    file: File,
    textS: MutableState<String>,
    vm: AppVm,
    savedTextS: MutableState<String>,
    onDone: () -> Unit,
) {
    scope.launch {
        val ok = withContext(Dispatchers.IO) { runCatching { file.writeText(textS.text()) }.isSuccess }
        if (ok) { savedTextS.set(textS.text()); onDone() } else vm.warn("couldn't save ${file.name}")
    }
}

// Small state helpers for the text editor screen, and the coroutine that saves its text to a file.
private fun Loaded(state: MutableState<TextFiles.Loaded>): TextFiles.Loaded = state.value

private fun EditorText(state: MutableState<String>): String = state.value

private fun getSavedText(state: MutableState<String>): String = state.value

private fun setSavedText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Saves through saveTextFile on IO and reads its Result. On success it records the saved text,
 * posts s_397 and runs after. On failure it posts s_398 with the exception message and skips
 * after, so the leave dialog keeps the editor open.
 */
internal fun saveText(
    scope: CoroutineScope,
    file: File,
    text: MutableState<String>,
    vm: AppVm,
    savedText: MutableState<String>,
    after: () -> Unit = {},
) {
    scope.launch {
        val r = withContext(Dispatchers.IO) { saveTextFile(file, text) }
        if (r.isSuccess) {
            // savedText is taken from the editor's current text, making dirty false when the text
            // has not changed since the write.
            setSavedText(savedText, EditorText(text))
            vm.setMessage(T.s(R.string.s_397))
            after()
        }
        // exceptionOrNull is null on success, so exactly one of the two messages is posted.
        r.exceptionOrNull()?.let { vm.setMessage(T.s(R.string.s_398, it.message)) }
    }
}

private fun isAskingToLeave(state: MutableState<Boolean>): Boolean = state.value

private fun setAskingToLeave(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// With unsaved changes, raise the confirmation flag instead of leaving the screen.
internal fun guardedExit(dirty: Boolean, vm: AppVm, state: MutableState<Boolean>) {
    if (dirty) setAskingToLeave(state, true) else vm.back()
}

// PDF viewer screen. It opens the file, renders the current page at screen width,
// and lays out a top bar, page controls and the page image or a progress spinner.
@Composable
fun PdfScreen(vm: AppVm, path: String) {
    // The renderer is opened when the screen enters composition and closed when it leaves. Each
    // change of page re-renders a bitmap off the main thread.
    val pal = LocalPal.current
    val file = remember(path) { File(path) }
    // Stays null until opening succeeds. On failure only error is set, and no page is ever
    // rendered.
    var renderer by remember { mutableStateOf<PdfRenderer?>(null) }
    var pageCount by remember { mutableIntStateOf(0) }
    var page by remember { mutableIntStateOf(0) }
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    // Bitmap width in pixels is the screen width in dp times the density. For example, 411dp at
    // density 2.625 gives 1078 after truncation.
    val width = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }.toInt()
    // Guards the renderer, which must not render and close at the same time
    val lock = remember { Any() }
    // Keyed on path. A SecurityException maps to s_401, and any other failure maps to s_402 with
    // its message.
    DisposableEffect(path) {
        try {
            val r = PdfRenderer(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            )
            renderer = r
            pageCount = r.pageCount
        } catch (e: Throwable) {
            error = if (e is SecurityException) T.s(R.string.s_401)
            else T.s(R.string.s_402, e.message)
        }
        onDispose {
            // Closing under the lock waits for a render in progress. renderer may be null after a
            // failed open, and then nothing happens.
            synchronized(lock) { renderer?.close() }
        }
    }
    // Runs again when the renderer first appears or the page index changes. Compose cancels the
    // previous run on a key change.
    LaunchedEffect(renderer, page) {
        val r = renderer ?: return@LaunchedEffect
        // Clearing bmp first brings the spinner back while the new page renders.
        bmp = null
        // Renders on the Default dispatcher under the lock. PdfRenderer allows only one open page
        // at a time, and use closes the page when done.
        bmp = withContext(Dispatchers.Default) {
            synchronized(lock) {
                // Height keeps the page's aspect ratio with integer maths: a 612 by 792 page at
                // width 1078 gives 1078 * 792 / 612 = 1395.
                r.openPage(page).use { pdfPage ->
                    val bitmap = Bitmap.createBitmap(
                        width,
                        width * pdfPage.height / pdfPage.width,
                        Bitmap.Config.ARGB_8888
                    )
                    // A new ARGB bitmap starts transparent, so it is filled white before the page
                    // is drawn on it.
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    }
    Column(Modifier.fillMaxSize().testTag("pdf")) {
        // The top-bar action hands the path to vm.openExternal.
        TopBar(file.name, { vm.back() }) {
            IconButton({ vm.openExternal(path) }) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null, tint = pal.text)
            }
        }
        val err = error
        // An error message replaces both the page area and the page controls.
        if (err != null) {
            Text(
                err,
                Modifier.padding(16.dp).testTag("pdfErr"),
                color = pal.danger
            )
        } else {
            Box(Modifier.weight(1f).fillMaxWidth().background(pal.card)) {
                val bitmap = bmp
                if (bitmap != null) {
                    // The image gets a 1-based page label through s_403 and an empty callback.
                    ZoomableImage(
                        bitmap,
                        T.s(R.string.s_403, page + 1),
                        { },
                        Modifier.fillMaxSize()
                    )
                } else {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.Center),
                        color = pal.accent
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Disabled on the first page. The guard in the lambda repeats the same bound.
                IconButton(
                    { if (page > 0) page = page - 1 },
                    enabled = page > 0,
                    modifier = Modifier.testTag("pdfPrev")
                ) {
                    Icon(
                        Icons.Default.ChevronLeft,
                        T.s(R.string.s_404),
                        tint = pal.text
                    )
                }
                // pageCount is 0 until the renderer opens, so the first frame can read 1 / 0 with
                // both buttons disabled.
                Text(
                    "${page + 1} / $pageCount",
                    color = pal.text,
                    modifier = Modifier.testTag("pdfPage")
                )
                // Disabled on the last page, so page never goes past pageCount - 1.
                IconButton(
                    { if (page < pageCount - 1) page = page + 1 },
                    enabled = page < pageCount - 1,
                    modifier = Modifier.testTag("pdfNext")
                ) {
                    Icon(
                        Icons.Default.ChevronRight,
                        T.s(R.string.s_405),
                        tint = pal.text
                    )
                }
            }
        }
    }
}

// ============ Свойства + контрольные суммы ============
@Composable
fun PropsScreen(vm: AppVm, path: String) {
    // Shows a path's name, location, type, size, times and access flags. For regular files it adds
    // a checksum with progress, cancel, copy and compare.
    val pal = LocalPal.current
    val file = remember(path) { File(path) }
    // -1 marks an unknown size. Directories replace it with the total from the folder walk. A path
    // that is neither a file nor a directory keeps -1 and shows s_411.
    var fileSize by remember(path) { mutableLongStateOf(if (file.isFile) file.length() else -1L) }
    var dirFiles by remember(path) { mutableIntStateOf(0) }
    // The algorithm, hash, progress and compare text are not keyed on path, so they keep their
    // values if the same screen is shown for another path.
    var algo by remember { mutableStateOf("SHA-256") }
    // hash, hashing and progress are kept as state objects as well as delegated vars, so the
    // objects can be handed to runChecksum.
    val hashS = remember { mutableStateOf<String?>(null) }
    var hash by hashS
    val hashingS = remember { mutableStateOf(false) }
    var hashing by hashingS
    val progressS = remember { mutableFloatStateOf(0f) }
    var progress by progressS
    var compare by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Day.month.year with 24-hour time and seconds, using the device locale.
    val fmt = remember { SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()) }
    // Attributes are read during composition, once per path. Any failure yields null, which hides
    // the creation and last-access rows.
    val attr = remember(path) {
        try { Files.readAttributes(file.toPath(), BasicFileAttributes::class.java) } catch (_: Throwable) { null }
    }

    // Статистика для папки считается асинхронно (обходит дерево — это IO, не main).
    LaunchedEffect(path) {
        // For a directory, the size becomes the total of all regular files beneath it, and
        // dirFiles their count.
        if (file.isDirectory) {
            val st = withContext(Dispatchers.IO) { dirStats(file) }
            fileSize = st.first; dirFiles = st.second
        }
    }

    Column(
        Modifier.fillMaxSize().testTag("props"),
    ) {
        TopBar(s(R.string.s_024), { vm.back() })

        val scroll = rememberScrollState()
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp)) {
            PropRow(s(R.string.s_406), file.name)
            PropRow(s(R.string.s_407), file.absolutePath)
            // Directories show a fixed label. Files show the MIME type from their name plus the
            // extension, so report.pdf gets the MIME type followed by "  (.pdf)".
            PropRow(
                s(R.string.s_408),
                if (file.isDirectory) s(R.string.s_409) else
                    Sharer.mimeFor(file.name) + (if (file.extension.isNotEmpty()) "  (.${file.extension})" else ""),
            )
            // Shows the formatted size, the exact byte count through s_412, and for folders the
            // file count through s_413.
            PropRow(
                s(R.string.s_410),
                if (fileSize < 0) s(R.string.s_411) else
                    formatSize(fileSize) + s(
                        R.string.s_412,
                        fileSize
                    ) + (if (file.isDirectory) s(R.string.s_413, dirFiles) else ""),
            )
            // File.lastModified returns 0 for a path that cannot be read, which is then formatted
            // like any other time.
            PropRow(s(R.string.s_414), fmt.format(Date(file.lastModified())))
            if (attr != null) {
                PropRow(s(R.string.s_415), fmt.format(Date(attr.creationTime().toMillis())))
                PropRow(s(R.string.s_416), fmt.format(Date(attr.lastAccessTime().toMillis())))
            }
            // Combines the read and write flags, and adds a marker for hidden files.
            PropRow(
                s(R.string.s_417),
                (if (file.canRead()) s(R.string.s_418) else s(R.string.s_419)) + ", " +
                        (if (file.canWrite()) s(R.string.s_420) else s(R.string.s_421)) +
                        (if (file.isHidden) s(R.string.s_422) else ""),
            )

            // The checksum section appears only for regular files.
            if (file.isFile) {
                HorizontalDivider(
                    Modifier.padding(vertical = 8.dp)
                )
                Text(s(R.string.s_423), color = pal.text, fontSize = 14.sp)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per algorithm in Checksums.ALGOS. Picking one clears the old hash,
                    // so a digest is never shown under a different algorithm's name.
                    Checksums.ALGOS.forEach { a ->
                        FilterChip(
                            selected = algo == a,
                            onClick = { algo = a; hash = null },
                            label = { Text(a) },
                            modifier = Modifier.padding(end = 6.dp).testTag("algo_$a"),
                        )
                    }
                }
                // The state is reset before launching. The button is disabled while hashing, so
                // only one run starts from here at a time.
                Button(
                    onClick = {
                        hashing = true; hash = null; progress = 0f
                        // Cancel clears hashing, which runChecksum checks before each read.
                        scope.launch { runChecksum(file, algo, hashingS, progressS, hashS, vm) }
                    },
                    modifier = Modifier.testTag("sumBtn"),
                    enabled = !hashing,
                ) { Text(s(R.string.s_425, algo)) }
                // The determinate progress bar reads progress on each frame. Cancel only sets
                // hashing to false.
                if (hashing) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.weight(1f),
                            color = pal.accent,
                        )
                        TextButton({ hashing = false }) { Text(s(R.string.btn_cancel)) }
                    }
                }
                // The local copy lets the nullable state be used as a plain String below.
                val hv = hash
                if (hv != null) {
                    Text(
                        hv,
                        modifier = Modifier.padding(vertical = 6.dp).testTag("sumValue"),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                        color = pal.text,
                    )
                    // The algorithm name is used as the clip label and in the toast text.
                    TextButton({
                        copyText(
                            ctx,
                            algo,
                            hv
                        ); vm.toast(vm.strings.text(R.string.s_426, algo))
                    }) { Text(s(R.string.btn_copy)) }

                    OutlinedTextField(
                        value = compare, onValueChange = { compare = it },
                        modifier = Modifier.fillMaxWidth().testTag("sumCmp"),
                        label = { Text(s(R.string.s_427)) },
                    )
                    // Comparison runs only for non-blank input. Checksums.same decides whether it
                    // matches, and the result text and colour follow from that.
                    if (compare.isNotBlank()) {
                        val ok = Checksums.same(hv, compare)
                        val desc =
                            if (ok) s(R.string.s_428) else s(R.string.s_429)
                        Text(
                            desc,
                            modifier = Modifier.padding(top = 6.dp).testTag("sumResult"),
                            color = if (ok) pal.accent else pal.danger,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PropRow(name: String, value: String) {
    // A small muted label above a monospaced value.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(name, color = LocalPal.current.muted, fontSize = 12.sp)
        Text(
            value,
            fontSize = 13.sp,
            color = LocalPal.current.text,
            fontFamily = FontFamily.Monospace
        )
    }
}

// ============ Анализ папки (рекурсивно) ============
/** Возвращает (общий размер, число файлов). Молча глотает ошибки доступа. */
private fun dirStats(dir: File): Pair<Long, Int> {
    var size = 0L
    var files = 0
    // walk visits dir and every entry below it, top-down. Only regular files add size and count. A
    // folder with files of 10 and 20 bytes plus an empty subfolder gives (30, 2).
    dir.walk().forEach { f ->
        if (f.isFile) {
            size += f.length()
            files++
        }
    }
    return size to files
}

private fun readLong(state: MutableLongState): Long = state.longValue

private fun readInt(state: MutableIntState): Int = state.intValue

internal fun readText(state: MutableState<String>): String = state.value

private fun readName(state: MutableState<String>): String = state.value

internal fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readFloat(state: MutableFloatState): Float = state.floatValue

private fun readPath(state: MutableState<String>): String = state.value

private fun setStateText(state: MutableState<String>, value: String) { state.value = value }

private fun <T> setStateValue(state: MutableState<T>, value: T) { state.value = value }

private fun setFloatValue(state: MutableFloatState, value: Float) { state.floatValue = value }

private fun applyTextReset(
    text: String,
    input: MutableState<String>,
    resultOut: MutableState<String?>
) {
    setStateText(input, text)
    setStateValue(resultOut, null)
}

// Hashes the file with the chosen algorithm, reporting progress and the hex result.
private fun propsScreenTask(
    target: File,
    algo: String,
    busy: MutableState<Boolean>,
    fraction: MutableFloatState,
    resultOut: MutableState<String?>,
    vm: AppVm
): suspend CoroutineScope.() -> Unit = {
    try {
        // Reads the file in 64 KiB chunks on IO and feeds each chunk to the digest, updating
        // fraction after each read.
        val hex = withContext(Dispatchers.IO) {
            val digest = MessageDigest.getInstance(algo)
            // The divisor is at least 1, so an empty file avoids division by zero. Its loop ends
            // at once and fraction stays at its last value.
            val total = target.length().coerceAtLeast(1L)
            var done = 0L
            target.inputStream().use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = stream.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                    done += n
                    // Example: a 100 KiB file reports 65536 / 102400 = 0.64 after the first chunk,
                    // then 1.0.
                    fraction.floatValue = done.toFloat() / total
                }
            }
            // Each byte becomes two lowercase hex digits, with negative bytes formatted unsigned,
            // so SHA-256 yields 64 characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        resultOut.value = hex
    } catch (e: Exception) {
        vm.setMessage(e.toString())
    } finally {
        // busy is cleared after success and after failure alike.
        busy.value = false
    }
}

private fun launchPropsTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    resultOut: MutableState<String?>,
    fraction: MutableFloatState,
    algo: MutableState<String>,
    target: File,
    vm: AppVm
) {
    // Marks the task busy, clears any old result and resets progress to zero before the coroutine
    // starts.
    writeFlag(busy, true)
    setStateValue(resultOut, null)
    setFloatValue(fraction, 0f)
    // The algorithm name is read once here; later edits to algo do not affect a running hash.
    scope.launch(
        block = propsScreenTask(
            target = target,
            algo = readText(state = algo),
            busy = busy,
            fraction = fraction,
            resultOut = resultOut,
            vm = vm
        )
    )
}

private fun copyAndNotify(ctx: Context, text: String, vm: AppVm, algo: MutableState<String>) {
    // The algorithm name is both the clip label and the argument of the s_426 message.
    copyText(ctx, readText(algo), text)
    vm.setMessage(T.s(R.string.s_426, readText(algo)))
}

/**
 * A fixed colour per permission group. The when is an expression over the enum, so it must cover
 * every entry to compile.
 */
internal fun permColor(g: PermGroup): Color = when (g) {
    PermGroup.CAMERA -> Color(0xFFE57373)
    PermGroup.MIC -> Color(0xFFFFB74D)
    PermGroup.LOCATION -> Color(0xFF64B5F6)
    PermGroup.CONTACTS -> Color(0xFF81C784)
    PermGroup.SMS -> Color(0xFFBA68C8)
    PermGroup.PHONE -> Color(0xFF4DD0E1)
    PermGroup.STORAGE -> Color(0xFFA1887F)
    PermGroup.CALENDAR -> Color(0xFFF06292)
    PermGroup.BODY -> Color(0xFFAED581)
    PermGroup.NEARBY -> Color(0xFF9575CD)
}

// ----------------------------------------------------------------------------- QR

/** Scans a code, shows what it contains and opens a link in it on consent. */
@Composable
fun QrScreen(vm: AppVm) {
    val pal = LocalPal.current
    val context = LocalContext.current
    // rememberSaveable keeps the scanned text across configuration changes. confirmUrl uses plain
    // remember, so an open link question is lost on rotation.
    var scanned by rememberSaveable { mutableStateOf<String?>(null) }
    // A decoded link, present while the "open this link?" question is showing.
    var confirmUrl by remember { mutableStateOf<String?>(null) }

    // A cancelled scan returns null contents, which leaves any earlier result in place.
    val launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult> =
        rememberLauncherForActivityResult(ScanContract()) { result ->
            result.contents?.let { scanned = it }
        }

    Column(Modifier.fillMaxSize().testTag("qr"), Arrangement.Top, Alignment.Start) {
        TopBar(T.s(R.string.s_437), { vm.back() })
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // The scanner is started with the column scope, the launcher and vm.
            Button(
                onClick = { launchScan(this, launcher, vm) },
                modifier = Modifier.fillMaxWidth().testTag("qrScan"),
            ) { Text(T.s(R.string.s_439)) }

            // The elvis shows the hint s_441 only when nothing has been scanned. The let result is
            // Unit, never null, so the hint and the result are never shown together.
            scanned?.let { text ->
                Text(
                    text = T.s(R.string.s_442),
                    color = pal.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 16.dp),
                )
                // The decoded text can be selected and copied by hand as well as through the copy
                // button.
                SelectionContainer { QrText(text, pal) }
                Row(Modifier, Arrangement.Start, Alignment.Top) {
                    TextButton(
                        onClick = {
                            copyText(context, "QR", text)
                            vm.setMessage(T.s(R.string.qr_copied))
                        },
                        modifier = Modifier.testTag("qrCopy"),
                    ) { Text(T.s(R.string.s_443)) }
                    // The open button appears only when QrSafety.openableUrl returns a value. That
                    // returned URL, not the raw text, is what gets confirmed and opened.
                    QrSafety.openableUrl(text)?.let { url ->
                        TextButton(
                            onClick = { confirmUrl = url },
                            modifier = Modifier.testTag("qrOpen"),
                        ) { Text(T.s(R.string.s_444)) }
                    }
                }
            } ?: Text(
                text = T.s(R.string.s_441),
                color = pal.sub,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }

    // Decoded content is untrusted: a link is opened only after the user confirms it,
    // and then by another app.
    confirmUrl?.let { url ->
        val host = runCatching { URI(url).host }.getOrNull().orEmpty()
        // host comes out empty when the URL cannot be parsed or has no host part.
        AlertDialog(
            onDismissRequest = { confirmUrl = null },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("qrOpenOk"),
                    onClick = {
                        confirmUrl = null
                        runCatching {
                            // confirmUrl is cleared before starting the view intent. Any failure,
                            // such as no app to handle the link, posts s_447 instead.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }.onFailure { vm.setMessage(T.s(R.string.s_447)) }
                    },
                ) { Text(T.s(R.string.s_448)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUrl = null }) { Text(T.s(R.string.dlg_cancel)) }
            },
            title = { Text(T.s(R.string.s_444)) },
            text = {
                Column {
                    // The host is shown first, then the full URL, then s_446.
                    Text(T.s(R.string.s_445, host))
                    Text(
                        text = url,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp).testTag("qrUrl"),
                    )
                    Text(
                        text = T.s(R.string.s_446),
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            },
        )
    }
}

/** Opens the barcode scanner. */
private fun launchScan(
    scope: ColumnScope,
    launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    vm: AppVm,
) {
    // Launches the scanner with prompt s_440, no beep, locked orientation and the library's
    // CaptureActivity. The result comes back through the launcher's callback.
    launcher.launch(
        ScanOptions()
            .setPrompt(T.s(R.string.s_440))
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(CaptureActivity::class.java),
    )
}
