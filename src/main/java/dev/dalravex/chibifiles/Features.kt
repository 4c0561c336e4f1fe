package dev.dalravex.chibifiles

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The state of the app's features behind `vm.feat`, and the one busy task the busy bar shows. */
class Features(val vm: AppVm) {
    val ctx: Context get() = vm.ctx

    // ───────── busy task ─────────
    var busyTitle by mutableStateOf<String?>(null)
        private set
    var busyProgress by mutableFloatStateOf(0f)
        private set
    @Volatile var cancelFlag = false
        private set
    @JvmName("updateBusyProgress") fun setBusyProgress(p: Float) { busyProgress = p }
    fun cancelBusy() { cancelFlag = true }

    /** Runs [block] off the main thread under the busy bar; its result, or the failure, becomes the message. */
    fun runBusyPublic(title: String, block: suspend ((Long, Long) -> Unit, () -> Boolean) -> String) {
        busyTitle = title; busyProgress = 0f; cancelFlag = false
        vm.scope.launch(Dispatchers.IO) {
            val msg = try {
                busyMessage(block)
            } catch (e: Throwable) {
                if (cancelFlag || e is InterruptedException || e is CancellationException) T.s(R.string.s_041)
                else { CrashLog.log(ctx, "busy", e); ErrText.human(e) }
            } finally {
                busyTitle = null; cancelFlag = false
            }
            vm.message = msg
        }
    }

    // ───────── files ─────────

    // ───────── places ─────────

    // ───────── settings ─────────

    // ───────── media ─────────

    // ───────── docs ─────────

    // ───────── vault ─────────

    // ───────── apps ─────────
    var analyzing by mutableStateOf(false)
        private set
    var report by mutableStateOf<StorageReport?>(null)
        private set
    /** Scans storage into [report] (null when it failed); ignored while a scan runs. */
    fun analyze() {
        if (analyzing) return
        analyzing = true
        vm.scope.launch(Dispatchers.IO) { try { report = analyzeStorage() } finally { analyzing = false } }
    }

    var cleanMode by mutableStateOf(CleanMode.BIG)
        private set
    var cleanItems by mutableStateOf<List<CleanItem>>(emptyList())
        private set
    var cleanRunning by mutableStateOf(false)
        private set
    var cleanSelected by mutableStateOf<Set<String>>(emptySet())
    val cleanSelectedBytes: Long get() = cleanItems.filter { it.path in cleanSelected }.sumOf { it.size }
    var bigMb by mutableIntStateOf(FeaturePrefs.bigMb(ctx))
        private set
    var ownCache by mutableLongStateOf(0L)
        private set
    private var cleanJob: Job? = null

    fun setBigThreshold(mb: Int) { bigMb = mb; FeaturePrefs.setBigMb(ctx, mb) }
    @JvmName("updateOwnCache") fun setOwnCache(v: Long) { ownCache = v }
    /** The app's cache without the APK exports, which [clearOwnCache] keeps too. */
    fun cacheSize(): Long = ctx.cacheDir.listFiles().orEmpty().filter { it.name != ApkExport.DIR }
        .sumOf { if (it.isDirectory) StorageAnalyzer.dirSize(it) else it.length() }
    fun selectAllClean() { cleanSelected = cleanItems.map { it.path }.toSet() }
    fun openSystemStorage() {
        runCatching { ctx.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { CrashLog.log(ctx, "storageSettings", it) }
    }

    /** Scans primary storage in [mode]; a new scan stops the running one. */
    fun scanClean(mode: CleanMode = cleanMode) {
        cleanJob?.cancel()
        cleanMode = mode; cleanItems = emptyList(); cleanSelected = emptySet(); cleanRunning = true
        cleanJob = vm.scope.launch(Dispatchers.IO) {
            val l = scanClean(mode, FileOps.primaryStorage()) { !isActive }
            if (isActive) { cleanItems = l; cleanRunning = false }
        }
    }

    /** Moves the selection into the trash and drops what moved from the list. */
    fun deleteCleanSelected() {
        val list = cleanSelected.toList()
        vm.scope.launch(Dispatchers.IO) {
            val done = deleteCleanSelected(list)
            cleanItems = cleanItems.filter { it.path !in done }; cleanSelected = cleanSelected - done
            vm.message = T.s(R.string.s_039, done.size)
        }
    }

    // ───────── net ─────────

    // ───────── server ─────────
}
