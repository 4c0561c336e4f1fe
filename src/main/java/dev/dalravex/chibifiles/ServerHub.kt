package dev.dalravex.chibifiles

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide state for the server list and the app's self-update.
 */
object ServerHub {

    /** How the last forced check went. */
    enum class NetUi { IDLE, BUSY, OK, OFFLINE }

    private var repo: ServerRepo? = null

    /**
     * The repository is created once and cached. Later calls ignore ctx, and it keeps the fetcher
     * that was current at that first call.
     */
    internal fun repo(ctx: Context): ServerRepo =
        repo ?: ServerRepo(
            File(ctx.applicationContext.filesDir, "server"),
            fetcher,
            "1.6.6",
            34,
            SelfUpdate.enabled,
        ).also { repo = it }

    /** UI language, falling back to "ru" if it cannot be resolved. */
    private fun lang(ctx: Context): String = try {
        UiLocale.lang(ctx)
    } catch (_: Throwable) {
        "ru"
    }

    /** Locally known server slots. */
    var slots: List<ServerRepo.LocalSlot> by mutableStateOf(emptyList())

    /** Whether a server list is available. */
    var serverList: Boolean by mutableStateOf(false)

    /** Pending update, or null. */
    var update: AppUpdate? by mutableStateOf(null)

    var net: NetUi by mutableStateOf(NetUi.IDLE)

    var updState: UpdState by mutableStateOf(UpdState.IDLE)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile
    var fetcher: Fetcher = HttpFetcher()

    /** Loads the cached slots and the server-list flag. */
    @Throws(NoSuchAlgorithmException::class)
    fun loadCached(ctx: Context) {
        val repo = repo(ctx)
        slots = repo.cachedSlots(lang(ctx))
        serverList = repo.hasServerList()
    }

    /**
     * Refreshes the server data in the background and reloads the cached slots.
     * [force] is passed on to the repository and makes the outcome visible in [net].
     */
    fun refresh(ctx: Context, force: Boolean = false) {
        val app = ctx.applicationContext
        // Only a forced check sets BUSY, so plain refreshes are dropped while a forced one runs,
        // and plain refreshes never block each other.
        if (net == NetUi.BUSY) return
        // Only a forced check shows progress and reports its outcome.
        if (force) net = NetUi.BUSY
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // A plain check clears any downloaded update; a forced one keeps it.
                    if (!force) SelfUpdate.clean(app)
                    repo(app).refresh(force = force)
                }.getOrNull()
            }
            // Cached slots are reloaded even when the refresh failed, and errors here are
            // swallowed.
            withContext(Dispatchers.IO) { runCatching { loadCached(app) } }
            // A failed check, or one without an update, keeps the previous pending update rather
            // than clearing it.
            if (result?.update != null) update = result.update
            // An exception leaves result null, which is reported as OFFLINE.
            if (force) net = if (result?.reached == true) NetUi.OK else NetUi.OFFLINE
        }
    }

    /**
     * Downloads and verifies the pending update, then launches the installer.
     * Asks for the install permission first if it is missing.
     */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val u = update ?: return
        if (!SelfUpdate.enabled || !u.installable || updState == UpdState.DOWNLOADING) return
        if (!SelfUpdate.canInstall(app)) {
            // The download is not started here, so install must be called again once permission is
            // granted.
            updState = UpdState.NEED_PERMISSION
            SelfUpdate.openPermissionScreen(app)
            return
        }
        // Set before launching so repeated taps stop at the DOWNLOADING guard.
        updState = UpdState.DOWNLOADING
        scope.launch {
            val (state, file) = withContext(Dispatchers.IO) {
                runCatching {
                    SelfUpdate.clean(app)
                    val f = File(SelfUpdate.downloadDir(app), u.fileName)
                    // The download is capped at 160 MiB.
                    if (!fetcher.download(u.url, f, NetPolicy.MAX_APK)) {
                        UpdState.DOWNLOAD_ERROR to null
                    } else {
                        SelfUpdate.verify(app, f, u) to f
                    }
                }.getOrDefault(UpdState.DOWNLOAD_ERROR to null)
            }
            // Only a verified file that reached INSTALLING is handed to the installer.
            updState =
                if (state == UpdState.INSTALLING && file != null) {
                    if (SelfUpdate.launchInstaller(app, file)) UpdState.INSTALLING
                    else UpdState.DOWNLOAD_ERROR
                } else {
                    state
                }
        }
    }
}
