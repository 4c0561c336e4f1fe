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
import java.io.File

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
    fun runBusy(title: String, block: suspend ((Long, Long) -> Unit, () -> Boolean) -> String) {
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

    // ───────── places ─────────
    var favorites by mutableStateOf<List<FavoriteEntity>>(emptyList())
        private set
    var recents by mutableStateOf<List<RecentEntity>>(emptyList())
        private set
    suspend fun loadPlaces() {
        val d = AppDb.get(ctx).places()
        favorites = d.favorites(); recents = d.recents()
    }
    /** Adds [path] to the favorites, or removes it when it is one already. */
    fun toggleFavorite(path: String, title: String) {
        vm.scope.launch {
            val d = AppDb.get(ctx).places()
            if (d.favorites().any { it.path == path }) d.removeFavorite(path)
            else d.addFavorite(FavoriteEntity(path, title, System.currentTimeMillis()))
            loadPlaces()
        }
    }

    // ───────── settings ─────────
    /** The PC that files are sent to, kept in [FeaturePrefs]. */
    var pc by mutableStateOf(FeaturePrefs.pc(ctx))
        private set
    val pcUrl: String get() = "${pc.host}:${pc.port}"
    val pcToken: String get() = pc.token
    /** Raised to show the PC setup help. */
    var pcSetupHelp by mutableStateOf(false)
    fun savePc(c: PcConfig) { FeaturePrefs.setPcConfig(ctx, c); pc = FeaturePrefs.pc(ctx); vm.message = T.s(R.string.s_397) }
    /** Asks the PC's receiver for its health; the answer becomes the message. */
    fun testPc() = runBusy(T.s(R.string.s_157)) { _, _ ->
        if (PcSend.health(pc)) T.s(R.string.pc_test_ok, pcUrl) else T.s(R.string.pc_test_fail, pcUrl)
    }
    /** False, with the setup help shown, while the PC lacks an address or token. */
    fun ensurePcConfigured(): Boolean = pc.configured.also { if (!it) pcSetupHelp = true }

    // ───────── vault ─────────
    val vault = Vault(ctx)
    var vaultUnlocked by mutableStateOf(false)
        private set
    /** The PIN of this unlocked session, for sealing it under biometrics. */
    var sessionPin: String? = null
        private set
    var vaultItems by mutableStateOf<List<VaultEntry>>(emptyList())
        private set
    var vaultView by mutableStateOf<Pair<VaultEntry, File>?>(null)
        private set
    var vaultViewLoading by mutableStateOf(false)
        private set
    var bioOn by mutableStateOf(vault.biometricEnabled)
    @JvmName("updateBioOn") fun setBioOn(v: Boolean) { bioOn = v }
    var autoLockMin by mutableStateOf(vault.autoLockMinutes)
        private set
    fun setAutoLock(m: Int) { autoLockMin = m; vault.autoLockMinutes = m }
    val vaultHasPin: Boolean get() = vault.hasPin
    fun vaultLockMs(): Long = vault.lockRemainingMs()
    fun lockText(ms: Long): String {
        val sec = (ms + 999) / 1000
        return if (sec < 60L) T.s(R.string.s_131, sec) else T.s(R.string.s_132, (sec + 59) / 60)
    }
    fun vaultLoad() { vaultItems = vault.list() }
    private fun unlocked(pin: String) { sessionPin = pin; vaultUnlocked = true; vaultLoad() }
    fun vaultSetPin(pin: String, confirm: String) {
        if (pin != confirm) { vm.message = T.s(R.string.vault_pin_mismatch); return }
        setVaultPin(pin); bioOn = false; unlocked(pin)
    }
    fun vaultUnlock(pin: String) {
        if (checkVaultPin(pin)) { unlocked(pin); return }
        val ms = vaultLockMs()
        vm.message = if (ms > 0) lockText(ms) else T.s(R.string.vault_wrong_pin, PinThrottle.attemptsLeft(vault.failures))
    }
    fun vaultUnlockWithDecryptedPin(pin: String) { if (checkDecryptedVaultPin(pin)) unlocked(pin) else vm.message = T.s(R.string.s_249) }
    fun lockVault() { vaultUnlocked = false; sessionPin = null; closeVaultView() }
    fun closeVaultView() { vaultView = null; vault.clearViews() }
    fun vaultOpen(entry: VaultEntry) {
        vaultViewLoading = true
        vm.scope.launch(Dispatchers.IO) {
            openVaultView(entry).onSuccess { vaultView = entry to it }
                .onFailure { vm.message = T.s(R.string.s_195, entry.name) }
            vaultViewLoading = false
        }
    }
    fun vaultDelete(e: VaultEntry) { vault.remove(e.id); vaultLoad() }
    fun vaultDeleteFolder(top: String) {
        vault.list().filter { it.topFolder == top && it.folder.isNotEmpty() }.forEach { vault.remove(it.id) }
        vaultLoad()
    }
    fun vaultExportFolder(top: String) = runBusy(T.s(R.string.s_142)) { _, _ ->
        val root = vault.exportFolder(top, File(FileOps.primaryStorage(), "Download"))
        vaultLoad(); T.s(R.string.s_201, root.name)
    }
    /** Hides the picked files and folders in the vault under the busy bar. */
    fun hideInVault(paths: List<String>) {
        val (dirs, files) = paths.map { File(it) }.partition { it.isDirectory }
        runBusy(T.s(R.string.s_034)) { report, cancelled -> hideInVault(files, dirs, report, cancelled) }
    }
    /** The picked paths and the folder the archive goes into, while the zip dialog asks. */
    var zipAsk by mutableStateOf<Pair<List<String>, String>?>(null)
    fun zipDo(pw: String?) {
        val (paths, dir) = zipAsk ?: return
        zipAsk = null
        val name = File(paths.singleOrNull() ?: dir).name + ".zip"
        runBusy(T.s(R.string.zip_title)) { report, cancelled ->
            zipFiles(dir, name, paths, pw, report, cancelled).also { vm.refresh() }
        }
    }
    /** The archive path and whether the given password was wrong, while the password dialog asks. */
    var extractAsk by mutableStateOf<Pair<String, Boolean>?>(null)
    @JvmName("updateExtractAsk") fun setExtractAsk(v: Pair<String, Boolean>?) { extractAsk = v }
    fun unzip(path: String, pw: String? = null) {
        extractAsk = null
        runBusy(T.s(R.string.s_395)) { report, cancelled ->
            unzip(File(path), pw, path, report, cancelled).also { vm.refresh() }
        }
    }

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
}
