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

    // ───────── media ─────────

    // ───────── docs ─────────

    // ───────── vault ─────────

    // ───────── apps ─────────

    // ───────── net ─────────

    // ───────── server ─────────
}
