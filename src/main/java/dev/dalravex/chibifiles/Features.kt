package dev.dalravex.chibifiles

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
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
    /** The PC that files are sent to, kept in [FeaturePrefs]. */
    var pc by mutableStateOf(FeaturePrefs.pc(ctx))
        private set
    val pcUrl: String get() = "${pc.host}:${pc.port}"
    val pcToken: String get() = pc.token
    /** Raised to show the PC setup help. */
    var pcSetupHelp by mutableStateOf(false)
    fun savePc(c: PcConfig) { FeaturePrefs.setPcConfig(ctx, c); pc = FeaturePrefs.pc(ctx); vm.message = T.s(R.string.s_397) }
    /** Asks the PC's receiver for its health; the answer becomes the message. */
    fun testPc() = runBusyPublic(T.s(R.string.s_157)) { _, _ ->
        if (PcSend.health(pc)) T.s(R.string.pc_test_ok, pcUrl) else T.s(R.string.pc_test_fail, pcUrl)
    }
    /** False, with the setup help shown, while the PC lacks an address or token. */
    fun ensurePcConfigured(): Boolean = pc.configured.also { if (!it) pcSetupHelp = true }

    // ───────── media ─────────

    // ───────── docs ─────────

    // ───────── vault ─────────

    // ───────── apps ─────────

    // ───────── net ─────────

    // ───────── server ─────────
}
