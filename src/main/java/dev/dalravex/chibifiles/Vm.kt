package dev.dalravex.chibifiles

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import dev.dalravex.chibifiles.restoreTrash as restoreTrashNow

/** The app's view model: navigation, messages, display settings and the permission flow. */
class AppVm(app: Application) : AndroidViewModel(app) {
    val ctx: Context get() = getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /** The view-model scope with [VmExceptionHandler], so a failing job shows a message instead of crashing. */
    val scope = viewModelScope + VmExceptionHandler(this)

    val feat = Features(this)
    val actions = ActionHub(this, ctx)
    val strings = UiStrings

    // ───────── navigation ─────────
    private val stack = mutableStateListOf<Screen>(Screen.Home)
    val top: Screen get() = stack.last()
    fun go(s: Screen) { stack.add(s); refresh() }
    /** Returns false when there is nothing to go back to. */
    fun back(): Boolean {
        if (stack.size <= 1) return false
        stack.removeAt(stack.lastIndex); refresh(); return true
    }

    // ───────── message ─────────
    var message by mutableStateOf<String?>(null)
    @JvmName("showMessage") fun setMessage(m: String?) { message = m }

    /** Opens a folder in the browser. */
    fun openPath(path: String, title: String = File(path).name) { go(Screen.Browser(path, title)) }

    // ───────── consent ─────────
    var consentAsked by mutableStateOf(Telemetry.asked(app))
        private set
    fun finishConsent(agreed: Boolean) { setReport(agreed); consentAsked = true }

    // ───────── display settings ─────────
    var themeMode by mutableStateOf(PrefsStore.themeSync(app))
        private set
    @JvmName("useThemeMode") fun setThemeMode(m: ThemeMode) { themeMode = m }
    fun applyTheme(m: ThemeMode) { themeMode = m; scope.launch { PrefsStore.setTheme(ctx, m) } }
    var viewMode by mutableStateOf(enumPref("view_mode", ViewMode.LIST))
        private set
    var sortBy by mutableStateOf(enumPref("sort_by", SortBy.NAME))
        private set
    var sortDir by mutableStateOf(enumPref("sort_dir", SortDir.ASC))
        private set
    var showHidden by mutableStateOf(prefs.getBoolean("show_hidden", false))
        private set
    var tapMenu by mutableStateOf(prefs.getBoolean("tap_menu", false))
        private set
    fun applyViewMode(m: ViewMode) { viewMode = m; prefs.edit().putString("view_mode", m.name).apply() }
    fun applySortBy(by: SortBy) { sortBy = by; prefs.edit().putString("sort_by", by.name).apply(); refresh() }
    fun applySortDir(d: SortDir) { sortDir = d; prefs.edit().putString("sort_dir", d.name).apply(); refresh() }
    fun applyShowHidden(v: Boolean) { showHidden = v; prefs.edit().putBoolean("show_hidden", v).apply(); refresh() }
    fun applyTapMenu(v: Boolean) { tapMenu = v; prefs.edit().putBoolean("tap_menu", v).apply() }
    private inline fun <reified E : Enum<E>> enumPref(key: String, def: E): E =
        runCatching { enumValueOf<E>(prefs.getString(key, def.name)!!) }.getOrDefault(def)

    // ───────── listing and home figures ─────────
    /** The listing of the browser on top; null on other screens. */
    var listing by mutableStateOf<List<FileItem>?>(null)
        private set
    /** Home tile id → its subtitle and the used share in percent. */
    var tileStats by mutableStateOf<Map<String, Pair<String, Int>>>(emptyMap())
        private set
    /** The extra storage volumes, each with a tile of its own. */
    var volumes by mutableStateOf<List<FileOps.Volume>>(emptyList())
        private set

    fun refresh() {
        val s = top
        scope.launch {
            val l = withContext(Dispatchers.IO) { loadListing(s) }
            if (top == s) listing = l
            withContext(Dispatchers.IO) { refreshStorage(this@AppVm) }
        }
    }

    /** Reads the free space of primary storage and of each extra volume. */
    fun refreshStorageSync() {
        val vols = FileOps.extraVolumes(ctx)
        val stats = HashMap<String, Pair<String, Int>>()
        stats["storage"] = storageStat(FileOps.storageInfo())
        vols.forEach { stats["vol:" + it.dir.absolutePath] = storageStat(FileOps.storageInfo(it.dir)) }
        volumes = vols; tileStats = stats
    }
    private fun storageStat(i: StorageInfo) =
        T.s(R.string.home_free_of, formatSizeLoc(T.ctx(), i.free), formatSizeLoc(T.ctx(), i.total)) to i.usedPct

    /** Back from the permission screen once access is granted; the listing and figures are read again. */
    fun onResumeRefresh() {
        // An APK that waited for the install right goes on once the user has granted it.
        pendingApk?.takeIf { ApkInstaller.canInstall(ctx) }?.let { pendingApk = null; installApk(it) }
        if (top == Screen.Permission && safeHasAllFiles(ctx)) back() else refresh()
    }

    // ───────── permission flow (MainActivity launches the system dialogs) ─────────
    var pendingLegacyStorage by mutableStateOf(false)
        private set
    var pendingMediaPerms by mutableStateOf<Array<String>?>(null)
    var pendingPostNotifications by mutableStateOf(false)
        private set
    var pendingSafPicker by mutableStateOf(false)
        private set
    private var afterNotif: (() -> Unit)? = null

    @JvmName("updatePendingSafPicker") fun setPendingSafPicker(v: Boolean) { pendingSafPicker = v }
    fun requestLegacyStorage() { pendingLegacyStorage = true }

    fun onLegacyStorageResult(granted: Boolean) {
        pendingLegacyStorage = false
        if (!granted) message = T.s(R.string.perm_storage_denied)
        else if (top == Screen.Permission) back()
    }

    fun onMediaPermsResult(granted: Boolean) {
        pendingMediaPerms = null
        if (granted) refresh() else message = T.s(R.string.perm_storage_denied)
    }

    /** Runs [block] once notifications may be posted; a refusal still runs it, without progress notifications. */
    fun withNotifPermission(block: () -> Unit) {
        if (NotifPerms.has(ctx)) { block(); return }
        afterNotif = block; pendingPostNotifications = true
    }

    fun onPostNotificationsResult(granted: Boolean) {
        pendingPostNotifications = false
        if (!granted) message = T.s(R.string.perm_notif_denied_copy)
        val b = afterNotif; afterNotif = null
        b?.invoke()
    }

    fun onSafTreePicked(uri: Uri?) {
        pendingSafPicker = false
        uri?.let { openPath(it.toString(), DocumentFile.fromTreeUri(ctx, it)?.name ?: "") }
    }

    // ───────── APK install dialogs (shown by AppRootSection) ─────────
    var apksWarning by mutableStateOf<Pair<String, String>?>(null)
    var apkUnavailablePath by mutableStateOf<String?>(null)
    var apkPermDialog by mutableStateOf(false)
    var pendingApk by mutableStateOf<String?>(null)

    /** The system screen for the "install unknown apps" right. */
    fun openUnknownSourcesSettings() {
        apkPermDialog = false
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { CrashLog.log(ctx, "unknownSources", it) }
    }

    // After every state above exists: the first refresh may finish on another thread.
    init {
        scope.launch { PrefsStore.themeFlow(ctx).collect(ThemeModeCollector(this@AppVm)) }
        refresh()
    }

    // ───────── files ─────────
    /** Paths selected in the browser; the browser is in selection mode while any is selected. */
    var selected by mutableStateOf<Set<String>>(emptySet())
        private set
    fun toggleSelect(path: String) { selected = if (path in selected) selected - path else selected + path }
    fun clearSelection() { selected = emptySet() }
    /** Copied or cut paths waiting for a paste. */
    var clipboard by mutableStateOf<Clipboard?>(null)

    /** A tap on a browser item: the action sheet with [tapMenu] on, else folders open and files open. */
    fun tapFile(item: FileItem) {
        if (tapMenu && !item.isDir) actions.open(SheetReq(Target.of(item), { openFileAction(item) }))
        else openFileAction(item)
    }
    fun openFileAction(item: FileItem) { if (item.isDir) openPath(item.path, item.name) else openFile(item.path) }

    /** Opens a file in the app's own viewer for its kind, else in another app; records it as recent. */
    fun openFile(path: String) {
        if (path.startsWith("content://")) { openExternal(path); return }
        val f = File(path)
        recordRecent(path)
        when (kindOf(FileItem(path, f.name, f.isDirectory, f.length(), f.lastModified()))) {
            FileKind.FOLDER -> openPath(path)
            FileKind.IMAGE -> { photos = listOf(PhotoEntry(0, path, f.name, f.parentFile?.name.orEmpty(), f.lastModified(), f.length(), 0, 0)); openPhotoViewer(0) }
            FileKind.VIDEO -> go(Screen.VideoPlayer(path, f.name))
            FileKind.AUDIO -> go(Screen.AudioPlayer(path, f.name))
            FileKind.APK -> { pendingApksName = f.name; installApk(path) }
            FileKind.ARCHIVE -> feat.unzip(path)
            else -> when {
                f.name.endsWith(".pdf", true) -> go(Screen.Pdf(path))
                Readers.isEpub(f.name) -> go(Screen.Epub(path))
                TextFiles.isText(f.name) -> go(Screen.TextEdit(path))
                Readers.isComic(f.name) -> go(Screen.Comic(path))
                else -> openExternal(path)
            }
        }
    }

    /** Hands a file to another app through the FileProvider (a content uri goes as it is). */
    fun openExternal(path: String, chooser: Boolean = false) {
        val content = path.startsWith("content://")
        val uri = if (content) Uri.parse(path) else FileProvider.getUriForFile(ctx, ctx.packageName + ".files", File(path))
        val type = (if (content) ctx.contentResolver.getType(uri) else null) ?: Sharer.mimeFor(File(path).name)
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { ctx.startActivity((if (chooser) Intent.createChooser(view, T.s(R.string.s_026)) else view).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { CrashLog.log(ctx, "openExternal", it); message = T.s(R.string.s_028, File(path).name) }
    }
    fun openWith(item: FileItem) = openExternal(item.path, chooser = true)

    fun recordRecent(path: String) {
        scope.launch(Dispatchers.IO) {
            AppDb.get(ctx).places().run { touchRecent(RecentEntity(path, File(path).name, System.currentTimeMillis())); trimRecents() }
        }
    }

    /** The storage root a browser path lies in (the path itself when it lies in none). */
    fun browseRoot(path: String): String = (listOf(FileOps.primaryStorage()) + volumes.map { it.dir })
        .map { it.absolutePath }.firstOrNull { path == it || path.startsWith("$it/") } ?: path

    /** A breadcrumb: back to that folder when the back stack passed through it, else opens it in place. */
    fun jumpTo(path: String, title: String) {
        while (stack.size > 2 && (stack[stack.size - 2] as? Screen.Browser)?.path?.let { it == path || it.startsWith("$path/") } == true)
            stack.removeAt(stack.lastIndex)
        if ((top as? Screen.Browser)?.path != path) stack[stack.lastIndex] = Screen.Browser(path, title)
        refresh()
    }

    /** Back in the browser: up to the parent folder while inside its storage root, then out. */
    fun browserBack() {
        val s = top as? Screen.Browser
        val parent = s?.path?.let { File(it).parentFile }
        if (s == null || parent == null || stack[stack.size - 2] is Screen.Browser || browseRoot(s.path) == s.path) back()
        else { stack[stack.lastIndex] = Screen.Browser(parent.path, parent.name); refresh() }
    }

    /** Pastes the clipboard into [dest]: FileOpWorker copies or moves in the background. */
    fun paste(dest: String) {
        val c = clipboard ?: return
        clipboard = null
        withNotifPermission {
            val id = if (c.cut) FileOpWorker.move(ctx, c.paths, dest) else FileOpWorker.copy(ctx, c.paths, dest)
            observeFileOp(id, T.s(if (c.cut) R.string.s_601 else R.string.files_copied, c.paths.size), T.s(R.string.op_failed_title))
        }
    }

    /** Follows a FileOpWorker job to its end, then shows [okText], the failure its output tells of, or
     *  [failText], and lists the folder again. */
    fun observeFileOp(id: UUID, okText: String, failText: String) {
        scope.launch {
            val w = WorkManager.getInstance(ctx).getWorkInfoByIdFlow(id).filterNotNull().first { workFinished(it) }
            val out = w.outputData
            val err = out.getString(FileOpWorker.KEY_ERROR)
            message = when {
                w.state == WorkInfo.State.SUCCEEDED && !out.getBoolean(FileOpWorker.KEY_SKIPPED, false) -> okText
                err != null -> FileOpWorker.failureTexts(ctx, err == FileOpWorker.ERR_NOSPACE,
                    out.getStringArray(FileOpWorker.KEY_FAILED)?.toList().orEmpty(),
                    out.getLong(FileOpWorker.KEY_NEED, 0L), out.getLong(FileOpWorker.KEY_FREE, 0L)).let { "${it.first}: ${it.second}" }
                w.state == WorkInfo.State.CANCELLED -> T.s(R.string.s_041)
                else -> failText
            }
            refresh()
        }
    }


    // ───────── places ─────────
    var trashItems by mutableStateOf<List<TrashEntity>>(emptyList())
        private set
    var undoEntries by mutableStateOf<List<UndoEntry>>(emptyList())
        private set
    fun loadTrashList() { scope.launch { trashItems = withContext(Dispatchers.IO) { loadTrash(this@AppVm) } } }
    fun restoreTrash(id: Long) = scope.launch {
        withContext(Dispatchers.IO) { restoreTrashNow(id) }
            .onSuccess { message = T.s(R.string.s_046, 1) }.onFailure { message = ErrText.human(it) }
        loadTrashList()
    }
    fun purgeTrash(id: Long) = scope.launch { withContext(Dispatchers.IO) { purgeTrash(this@AppVm, id) }; loadTrashList() }
    fun clearTrash() = scope.launch { withContext(Dispatchers.IO) { clearTrashAll(this@AppVm) }; loadTrashList() }
    fun loadUndo() { scope.launch { undoEntries = withContext(Dispatchers.IO) { UndoLog.list(ctx) } } }
    fun undo(e: UndoEntry) = scope.launch {
        withContext(Dispatchers.IO) { undoAction(e) }
            .onSuccess { message = T.s(R.string.undo_done, it) }.onFailure { message = ErrText.human(it) }
        loadUndo(); refresh()
    }
    /** Files and folders under [root] whose name contains [q], ignoring case. */
    fun searchRecursive(root: String, q: String): List<FileItem> = File(root).walkTopDown()
        .filter { it.path != root && it.name.contains(q, ignoreCase = true) }
        .map { FileItem(it.path, it.name, it.isDirectory, if (it.isFile) it.length() else 0L, it.lastModified()) }.toList()
    fun removeFavorite(path: String) { scope.launch { AppDb.get(ctx).places().removeFavorite(path); feat.loadPlaces() } }
    fun toast(m: String) { message = m }
    fun warn(m: String) { message = m }

    // ───────── settings ─────────
    /** Days a deleted item stays in the trash. */
    var trashDays by mutableStateOf(prefs.getInt("trash_days", TrashStore.DEFAULT_DAYS))
        private set
    fun applyTrashDays(n: Int) { trashDays = n; prefs.edit().putInt("trash_days", n).apply() }
    /** The install report consent, shown by the privacy card's toggle. */
    var reportOn by mutableStateOf(Telemetry.consent(app))
        private set
    fun setReport(v: Boolean) { reportOn = v; Telemetry.setConsent(ctx, v) }

    // ───────── media ─────────
    /** The photos of the Photos screen, in the order the viewer swipes through them. */
    var photos by mutableStateOf<List<PhotoEntry>>(emptyList())
    /** The system's media trash (Android 11+), listed by the trash screen. */
    var mediaTrash by mutableStateOf<List<MediaTrashItem>>(emptyList())
        private set
    fun openVideo(uri: String, title: String) = go(Screen.VideoPlayer(uri, title))
    fun openAudio(uri: String, title: String) = go(Screen.AudioPlayer(uri, title))
    fun openPhotoViewer(index: Int) = go(Screen.PhotoViewer(index))
    /** Documents, downloads and the rest open in the app the system offers. */
    fun openMediaItem(e: MediaEntry) = MediaRepo.openUri(ctx, e.uri, e.mime)
    fun loadMediaTrash() {
        scope.launch { mediaTrash = withContext(Dispatchers.IO) { dev.dalravex.chibifiles.loadMediaTrash(this@AppVm) } }
    }
    /** Takes a media trash item back out through the system's request; [purge] deletes it for good. */
    fun restore(item: MediaTrashItem) = MediaRestoreAction(this, item)()
    fun purge(item: MediaTrashItem) = MediaPurgeAction(this, item)()

    // ───────── apps ─────────
    var appsRecent by mutableStateOf(false)
    /** The name of the file handed to [installApk] (a content uri doesn't carry it). */
    var pendingApksName: String? = null

    /** Install from a path or content uri: an APK goes to the system installer, an .apks to its warning first. */
    fun installApk(uri: String) {
        val name = pendingApksName ?: File(uri).name
        pendingApksName = null
        when {
            !ApkInstaller.installable(name) -> apkUnavailablePath = uri
            !ApkInstaller.canInstall(ctx) -> { pendingApk = uri; apkPermDialog = true }
            ApksInstaller.isApks(name) -> apksWarning = name to uri
            else -> ApkInstaller.install(ctx, uri)
        }
    }

    fun appInfo(pkg: String) { runCatching { AppsRepo.openInfo(ctx, pkg) }.onFailure { message = T.s(R.string.s_435) } }
    fun launchApp(pkg: String) { if (!runCatching { AppsRepo.launch(ctx, pkg) }.getOrDefault(false)) message = T.s(R.string.apps_no_launch) }
    fun uninstallApp(pkg: String) { AppsRepo.uninstall(ctx, pkg) }

    /** Builds the APK (or .apks with its splits) in the cache, then shares it or saves it to the APK folder. */
    fun exportApp(app: AppEntry, share: Boolean) = feat.runBusy(T.s(if (share) R.string.apps_share_apk else R.string.s_267)) { report, cancelled ->
        val ai = ctx.packageManager.getApplicationInfo(app.packageName, 0)
        val f = ApkExport.build(ctx, app.label, app.versionName, ApkExport.sources(ai), cancelled, report)
        if (share) { exportAppChooser(this, f); T.s(R.string.s_644, f.name) }
        else T.s(R.string.apps_apk_saved, ApkExport.saveToApkFolder(ctx, f))
    }
}

/** Texts in the UI language, for the screens that read them through `vm.strings`. */
object UiStrings {
    val cancel: String get() = T.s(R.string.btn_cancel)
    fun text(id: Int, vararg a: Any?): String = T.s(id, *a)
}

/**
 * Delegates entirely to StorageAccess.hasFullAccess, adding no checks or exception handling
 * itself.
 */
internal fun safeHasAllFiles(ctx: Context): Boolean =
    StorageAccess.hasFullAccess(ctx)
