package dev.dalravex.chibifiles

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.util.UUID

/**
 * Runs file operations (trash/copy/move/purge/autoclean) as WorkManager jobs.
 * Copy/move/trash run in the foreground with a progress notification; purge and
 * autoclean run as plain work.
 */
class FileOpWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    // Throttles notification updates; SpeedWindow derives the transfer rate from byte deltas
    // on the monotonic elapsedRealtime clock.
    private var gate = NotifGate()
    private var lastNotifyMs: Long = 0L
    private val speed = FileOpProgress.SpeedWindow()

    /** A string from the app's UI locale. */
    private fun str(id: Int, vararg a: Any): String =
        UiLocale.wrap(applicationContext).getString(id, *a)

    /** True when this run is a retry of a destructive op or was already started before. */
    private fun isRerun(): Boolean {
        val op = inputData.getString(KEY_OP).orEmpty()
        return shouldSkipRerun(op, runAttemptCount) ||
            RunningOps.wasRunning(applicationContext, id.toString())
    }

    private fun opTitle(op: String): String = when (op) {
        OP_DELETE -> str(R.string.op_trashing)
        OP_COPY -> str(R.string.op_copying)
        OP_MOVE -> str(R.string.op_moving)
        else -> "ChibiFiles"
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val op = inputData.getString(KEY_OP).orEmpty()
        // Expedited work can show this notification before doWork runs; a rerun uses
        // NOTIF_ID_RERUN so it does not replace the notification of an op that is still running.
        return foreground(
            "ChibiFiles",
            opTitle(op),
            0,
            true,
            if (isRerun()) NOTIF_ID_RERUN else NOTIF_ID
        )
    }

    override suspend fun doWork(): Result {
        val op = inputData.getString(KEY_OP) ?: return Result.failure()
        val paths = inputData.getStringArray(KEY_PATHS)?.toList().orEmpty()
        val dest = inputData.getString(KEY_DEST).orEmpty()
        // runAttemptCount is 0 on the first attempt, so this only triggers on a retry of copy,
        // move or delete, which could otherwise act on files that were already handled.
        if (shouldSkipRerun(op, runAttemptCount)) {
            // A retry of a destructive op is not run again: retire its token and report it as skipped.
            RunningOps.done(applicationContext, id.toString())
            runCatching { NotificationManagerCompat.from(applicationContext).cancel(NOTIF_ID_RERUN) }
            return Result.success(workDataOf(KEY_SKIPPED to true))
        }
        val runId = id.toString()
        // A token still present means an earlier run of this same id called start but never
        // reached the finally that clears it, so the work is not repeated and the run reports as
        // skipped.
        if (RunningOps.wasRunning(applicationContext, runId)) {
            RunningOps.done(applicationContext, runId)
            runCatching { NotificationManagerCompat.from(applicationContext).cancel(NOTIF_ID_RERUN) }
            return Result.success(workDataOf(KEY_SKIPPED to true))
        }
        // Nothing left to do (e.g. all paths already gone): skip without starting the service.
        val ids = inputData.getLongArray(KEY_IDS)
        // Returns before RunningOps.start, so a skipped run never leaves a token behind.
        if (!hasRealWork(op, paths, ids?.size ?: 0)) return Result.success(workDataOf(KEY_SKIPPED to true))
        PartJournal.init(applicationContext.filesDir)
        // Started only after every skip check; the finally below clears it on success, failure and
        // exceptions alike.
        RunningOps.start(applicationContext, runId)
        return try {
            doWorkInner(op, paths, dest)
        } finally {
            RunningOps.done(applicationContext, runId)
        }
    }

    private suspend fun doWorkInner(op: String, paths: List<String>, dest: String): Result {
        // Long data-moving ops run in the foreground with progress; purge/autoclean do not.
        if (needsForeground(op)) {
            // force = true lets this call through the throttle so the gate starts fresh for this
            // op.
            gate.allow(
                SystemClock.elapsedRealtime(),
                0,
                opTitle(op),
                true
            ) // re-arm the gate for a fresh op
            setForeground(
                foreground(
                    opTitle(op),
                    paths.firstOrNull()?.let { File(it).name }.orEmpty(),
                    0,
                    true
                )
            )
        }
        try {
            when (op) {
                OP_DELETE -> {
                    // Moved to the trash, not deleted, so every item can be restored
            val u = ArrayList<UndoItem>()
            try {
                paths.forEachIndexed { i, p ->
                    if (isStopped) throw IllegalStateException(T.s(R.string.s_041))
                    pushFiles(R.string.op_trashing, File(p).name, i + 1, paths.size, false)
                    // A failed trash result ends the loop; this item and the later ones are the paths not done.
                    val id = TrashStore.moveToTrash(applicationContext, p)
                        .getOrElse { throw OpFailure(FileOps.isNoSpace(it), paths.drop(i), cause = it) }.id.toString()
                    u += UndoItem(p, id)
                }
            } finally {
                // Items already trashed stay undoable even when a later one fails.
                UndoLog.record(applicationContext, UndoType.TRASH, u)
            }
                }
                // Only copy checks free space up front; move skips that check but still classifies
                // failures with looksLikeNoSpace.
                OP_COPY -> runByteOp(R.string.op_copying, paths, dest, checkSpace = true) { p, onProgress, cancel ->
                    FileOps.copy(p, dest, NameConflict.RENAME, cancel, onProgress).getOrThrow()
                }
                OP_MOVE -> {
            val u = ArrayList<UndoItem>()
            // `finally`: as for trash, what already moved is recorded even when a later item fails.
            try {
                runByteOp(R.string.op_moving, paths, dest, checkSpace = false) { p, onProgress, cancel ->
                    val np = FileOps.move(p, dest, NameConflict.RENAME, cancel, onProgress).getOrThrow()
                    // The new path np is recorded so undo can move the item back to p.
                    u += UndoItem(p, np)
                    np
                }
            } finally {
                UndoLog.record(applicationContext, UndoType.MOVE, u)
            }
        }
                // A missing ids array purges nothing.
                OP_PURGE -> inputData.getLongArray(KEY_IDS)?.toList()
                    ?.forEach { TrashStore.purge(applicationContext, it) }
                OP_AUTOCLEAN -> TrashStore.autoclean(applicationContext, applicationContext
                    .getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("trash_days", TrashStore.DEFAULT_DAYS))
                else -> return Result.failure()
            }
            return Result.success()
        } catch (f: OpFailure) {
            notifyFailure(f)
            return Result.failure(
                workDataOf(
                    KEY_ERROR to if (f.noSpace) ERR_NOSPACE else ERR_IO,
                    KEY_FAILED to f.failed.toTypedArray(),
                    KEY_NEED to f.need,
                    KEY_FREE to f.free
                )
            )
        } catch (e: Exception) {
            // A cancelled or stopped worker is an interruption, not a failure worth reporting.
            if (isStopped) return Result.failure()
            // Here every input path is reported as failed, with need and free left at 0.
            val f = OpFailure(FileOps.isNoSpace(e), paths, cause = e)
            notifyFailure(f)
            return Result.failure(failureData(f))
        }
    }

    /** Output data describing a failure: reason, failed paths, needed and free bytes. */
    private fun failureData(f: OpFailure) = workDataOf(
        KEY_ERROR to if (f.noSpace) ERR_NOSPACE else ERR_IO,
        KEY_FAILED to f.failed.toTypedArray(),
        KEY_NEED to f.need,
        KEY_FREE to f.free
    )

    private fun notifyFailure(f: OpFailure) {
        // Without notification permission, failures are reported only through the output data.
        if (!NotifPerms.has(applicationContext)) return
        ensureChannel()
        val (title, body) = failureTexts(applicationContext, f.noSpace, f.failed, f.need, f.free)
        val n = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body)) // full text without expanding
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_ERROR)
            .build()
        // A failed notify must not turn the result into a crash.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID_ERR, n) }
    }

    /**
     * Runs a byte operation over all [paths] (copy/move), counting progress in bytes across the
     * whole operation. With [checkSpace] the total size is checked against free space first;
     * a failing item throws [OpFailure] with the remaining paths.
     */
    @Throws(OpFailure::class)
    private fun runByteOp(
        title: Int, paths: List<String>, dest: String, checkSpace: Boolean,
        block: (path: String, onProgress: (copied: Long, total: Long) -> Unit, cancel: () -> Boolean) -> String
    ) {
        // An entry whose size can't be counted counts as 0 bytes.
        val sizes = paths.map { runCatching { FileOps.countSize(it) }.getOrDefault(0L).coerceAtLeast(0L) }
        val total = sizes.sum()
        if (checkSpace) {
            val free = FileOps.freeBytes(dest)
            // Thrown before any file is touched, so every path is reported as failed.
            if (!FileOpProgress.hasRoom(total, free)) throw OpFailure(true, paths, total, free)
        }
        // With sizes 0 and 0, total is 0 and grand is 1, so the percentage never divides by zero.
        val grand = total.coerceAtLeast(1L) // denominator: never zero, even for empty files
        var done = 0L // bytes of the files already finished
        paths.forEachIndexed { i, p ->
            if (isStopped) throw IllegalStateException(T.s(R.string.s_041))
            val name = File(p).name
            val size = sizes[i].coerceAtLeast(0L)
            pushBytes(title, name, done, 0L, grand, false)
            try {
                block(p
                    , { copied, _ ->
                        // Clamp against the file's own size when it is known.
                        val copiedClamped = if (size > 0) copied.coerceIn(0, size) else copied.coerceAtLeast(0)
                        pushBytes(title, name, done, copiedClamped, grand, false)
                    },
                    { isStopped })
            } catch (e: Exception) {
                // Cancelled mid-file: propagate as an interruption, not a failure.
                if (isStopped) throw e
                val freeNow = FileOps.freeBytes(dest)
                // Bytes of this file and all later ones. With sizes 10, 20 and 30 and a failure in
                // the second file, done = 10 and remaining = 50.
                val remaining = total - done
                val noSpace = FileOpProgress.looksLikeNoSpace(e, freeNow, remaining)
                // paths.drop(i) includes the file that failed, so failed lists it and every later
                // one. With 4 paths and a failure at i = 1, three paths are reported.
                throw OpFailure(noSpace, paths.drop(i), need = remaining, free = freeNow, cause = e)
            }
            // Advances by the counted size, not the last reported position, so done reaches total
            // exactly after the last file.
            done += sizes[i]
            // Forced on the last file so the final percentage is shown even inside the throttle
            // window.
            pushBytes(title, name, done, 0L, grand, i == paths.lastIndex)
        }
    }

    /** Byte progress: file name, percentage and, when known, the transfer rate. */
    private fun pushBytes(title: Int, fileName: String, base: Long, posInFile: Long, grand: Long, force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val current = (base + posInFile).coerceAtMost(grand)
        // A rate of 0 or less leaves the speed text out.
        val rate = speed.update(now, current)
        val pct = FileOpProgress.pct(current, grand)
        val speedText =
            if (rate > 0) formatSizeLoc(UiLocale.wrap(applicationContext), rate) +
                str(R.string.op_speed_unit)
            else ""
        val text = buildString {
            append(fileName).append(" \u00b7 ").append(pct).append('%')
            if (speedText.isNotEmpty()) append(" \u00b7 ").append(speedText)
        }
        post(title, text, pct, false, force)
    }

    /** Item-count progress: file name and done/total. */
    private fun pushFiles(title: Int, fileName: String, done: Int, total: Int, force: Boolean) {
        // Integer percentage: 2 of 3 items gives 66.
        val pct = if (total <= 0) 0 else (done * 100 / total).coerceIn(0, 100)
        // An unknown total shows an indeterminate bar; the last item is always forced through.
        post(title, "$fileName \u00b7 $done/$total", pct, total <= 0, force || done == total)
    }

    /** Updates the foreground notification, throttled by [gate]; [force] bypasses the throttle. */
    private fun post(titleRes: Int, text: String, pct: Int, indeterminate: Boolean, force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        val t = str(titleRes)
        // The NUL separator keeps title and text apart in the key the gate compares.
        if (!gate.allow(now, pct, "$t\u0000$text", force)) return
        // setForegroundAsync is used because post is called from non-suspending code.
        setForegroundAsync(foreground(t, text, pct, indeterminate))
    }

    /** Builds the foreground info; on API 29+ it declares the data-sync service type. */
    private fun foreground(
        title: String,
        text: String,
        pct: Int,
        indeterminate: Boolean,
        id: Int = NOTIF_ID
    ): ForegroundInfo {
        ensureChannel()
        val n = buildNotification(title, text, pct, indeterminate)
        // From API 29 the foreground info declares the data-sync service type.
        return if (Build.VERSION.SDK_INT >= 29) ForegroundInfo(
            id,
            n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        ) else ForegroundInfo(id, n)
    }

    private fun buildNotification(
        title: String,
        text: String,
        pct: Int,
        indeterminate: Boolean
    ): Notification {
        // The cancel action stops this work by id; loops see isStopped and end as an interruption.
        val cancel = WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
        return NotificationCompat.Builder(applicationContext, CHANNEL)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setSilent(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(100, pct.coerceIn(0, 100), indeterminate)
            .addAction(0, str(R.string.op_cancel), cancel)
            .apply {
                // On API 31+ the system may otherwise delay showing a foreground service
                // notification; this shows it at once.
                if (Build.VERSION.SDK_INT >= 31) setForegroundServiceBehavior(
                    NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE
                )
            }
            .build()
    }

    /** Creates the current [CHANNEL] and deletes the legacy one. */
    private fun ensureChannel() {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // Creating a channel whose id already exists does not reset the user's settings, so this
        // is called before every notification.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, str(R.string.op_channel), NotificationManager.IMPORTANCE_DEFAULT)
        )
        // Removes CHANNEL_LEGACY so only the current channel stays visible in system settings.
        runCatching { nm.deleteNotificationChannel(CHANNEL_LEGACY) }
    }

    /** No space or another failure; [failed] lists the paths that were not done. */
    class OpFailure(
        val noSpace: Boolean,
        val failed: List<String>,
        val need: Long = 0L,
        val free: Long = 0L,
        cause: Throwable? = null
    ) : Exception(if (noSpace) "ENOSPC" else "failed", cause)

    companion object {
        const val TAG_OP = "chibifiles_op"
        const val CHANNEL = "chibifiles_ops_v2"
        const val CHANNEL_LEGACY = "chibifiles_ops"
        const val NOTIF_ID = 7101
        const val NOTIF_ID_ERR = 7102 // failure notification, separate from the ongoing one
        const val NOTIF_ID_RERUN = 7103 // skipped rerun, so it does not overwrite a running op
        const val KEY_OP = "op"
        const val KEY_PATHS = "paths"
        const val KEY_DEST = "dest"
        const val KEY_IDS = "ids"
        const val KEY_SKIPPED = "skipped"
        const val KEY_ERROR = "error"
        const val KEY_FAILED = "failed"
        const val KEY_NEED = "need"
        const val KEY_FREE = "free"
        const val ERR_NOSPACE = "nospace"
        const val ERR_IO = "io"
        const val OP_COPY = "copy"
        const val OP_MOVE = "move"
        const val OP_DELETE = "delete"
        const val OP_PURGE = "purge"
        const val OP_AUTOCLEAN = "autoclean"

        /** Title and text of the failure notification, in the app's UI locale. */
        fun failureTexts(ctx0: Context, noSpace: Boolean, failed: List<String>, need: Long, free: Long): Pair<String, String> {
            val ctx = UiLocale.wrap(ctx0)
            // At most three file names, with an ellipsis when more failed
            val names = failed.take(3).joinToString(", ") { File(it).name } +
                (if (failed.size > 3) "\u2026" else "")
            return if (noSpace) {
                ctx.getString(R.string.op_nospace_title) to (
                    ctx.getString(
                        R.string.op_nospace_text,
                        formatSizeLoc(ctx, need),
                        formatSizeLoc(ctx, free.coerceAtLeast(0L)),
                        failed.size
                    ) + (if (names.isNotEmpty()) ": $names" else "")
                    )
            } else {
                ctx.getString(R.string.op_failed_title) to
                    ctx.getString(R.string.op_failed_text, failed.size, names)
            }
        }

        /** A retried copy/move/delete is skipped instead of being run again. */
        fun shouldSkipRerun(op: String, runAttemptCount: Int): Boolean =
            runAttemptCount > 0 && op in setOf(OP_COPY, OP_MOVE, OP_DELETE)

        fun needsForeground(op: String): Boolean = op in setOf(OP_COPY, OP_MOVE, OP_DELETE)

        /**
         * Whether there is anything to do: copy/move/delete need at least one existing path,
         * purge needs ids, other ops always run. [exists] can be replaced in tests.
         */
        fun hasRealWork(op: String, paths: List<String>, ids: Int, exists: (String) -> Boolean = { File(it).exists() }): Boolean =
            when (op) {
                // One existing path is enough; missing ones are left for the per-item handling.
                OP_DELETE, OP_COPY, OP_MOVE -> paths.any(exists)
                OP_PURGE -> ids > 0
                else -> true
            }

        private fun enqueue(ctx: Context, input: Data): UUID {
            // TAG_OP lets cancelStale find every request enqueued here.
            val b = OneTimeWorkRequestBuilder<FileOpWorker>().setInputData(input).addTag(TAG_OP)
            // Only copy/move/delete are expedited; without quota they run as regular work.
            if (needsForeground(input.getString(KEY_OP).orEmpty())) b.setExpedited(
                OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
            )
            val req = b.build()
            // The name comes from the fresh request id, so KEEP never meets an existing entry and
            // each request runs on its own.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "chibifiles_op_" + req.id, ExistingWorkPolicy.KEEP, req
            )
            return req.id
        }

        /** Cancels all file-operation work of this app by its tag. */
        fun cancelStale(ctx: Context) {
            // Cancels both queued and running ops; a running one sees isStopped and reports an
            // interruption.
            WorkManager.getInstance(ctx).cancelAllWorkByTag(TAG_OP)
        }

        fun copy(ctx: Context, paths: List<String>, dest: String) = enqueue(
            ctx, workDataOf(
                KEY_OP to OP_COPY,
                KEY_PATHS to paths.toTypedArray(),
                KEY_DEST to dest
            )
        )

        fun move(ctx: Context, paths: List<String>, dest: String) = enqueue(
            ctx, workDataOf(
                KEY_OP to OP_MOVE,
                KEY_PATHS to paths.toTypedArray(),
                KEY_DEST to dest
            )
        )

        fun deleteToTrash(ctx: Context, paths: List<String>) = enqueue(
            ctx, workDataOf(KEY_OP to OP_DELETE, KEY_PATHS to paths.toTypedArray())
        )

        /** Enqueues a trash cleanup. */
        fun scheduleAutoclean(ctx: Context): UUID =
            enqueue(ctx, workDataOf(KEY_OP to OP_AUTOCLEAN))
    }
}
