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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext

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
    }

    // ───────── APK install dialogs (shown by AppRootSection) ─────────
    var apksWarning by mutableStateOf<Pair<String, Boolean>?>(null)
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

    // ───────── places ─────────

    // ───────── settings ─────────
    /** Days a deleted item stays in the trash. */
    var trashDays by mutableStateOf(prefs.getInt("trash_days", 30))
        private set
    fun applyTrashDays(n: Int) { trashDays = n; prefs.edit().putInt("trash_days", n).apply() }
    /** The install report consent, shown by the privacy card's toggle. */
    var reportOn by mutableStateOf(Telemetry.consent(app))
        private set
    fun setReport(v: Boolean) { reportOn = v; Telemetry.setConsent(ctx, v) }

    // ───────── media ─────────

    // ───────── docs ─────────

    // ───────── vault ─────────

    // ───────── apps ─────────

    // ───────── net ─────────

    // ───────── server ─────────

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
