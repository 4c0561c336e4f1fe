/*
 * Builds and shows the notification for an incoming drop offer. Its accept and reject actions go
 * as broadcasts to NearbyActionReceiver, and tapping it opens MainActivity. show creates the
 * high-importance channel, builds the notification and posts it under a fixed ID, and hide cancels
 * that same ID. A new offer therefore replaces the previous notification. Errors in show are
 * logged and returned as a failed Result, not thrown.
 */
package dev.dalravex.chibifiles

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Уведомление дропа: когда другой телефон предлагает файл,
 * показываем заголовок + кнопки "принять / отклонить".
 */
object NearbyNotify {
    const val CHANNEL = "chibi_drop"
    /**
     * Shared by show and hide, so both always address the same single notification.
     */
    const val ID = 8820
    const val ACTION_ACCEPT = "dev.dalravex.chibifiles.DROP_ACCEPT"
    const val ACTION_REJECT = "dev.dalravex.chibifiles.DROP_REJECT"

    /**
     * Body text built from the code, a pluralized file count and the formatted total size of the
     * offer.
     */
    fun text(o: NearbyProto.Offer, code: String): String {
        val n = T.p(R.plurals.pl_files, o.files.size)
        return T.s(R.string.s_303, code, n, formatSize(o.total))
    }

    fun show(ctx: Context, o: NearbyProto.Offer, code: String): Result<Unit> {
        return runCatching {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Chibi Drop", NotificationManager.IMPORTANCE_HIGH),
            )
            // Accept uses request code 1 and reject 2, while the content intent uses 3.
            // FLAG_UPDATE_CURRENT updates a matching PendingIntent that already exists instead of
            // adding a new one.
            fun intent(action: String, req: Int): PendingIntent = PendingIntent.getBroadcast(
                ctx, req,
                Intent(ctx, NearbyActionReceiver::class.java).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val open = PendingIntent.getActivity(
                ctx, 3, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
            val notif = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(T.s(R.string.s_304, o.sender))
                .setContentText(text(o, code))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                // висит до ответа на дроп
                .setOngoing(true)
                .setContentIntent(open)
                .setAutoCancel(false)
                .addAction(0, T.s(R.string.s_305), intent(ACTION_ACCEPT, 1))
                .addAction(0, T.s(R.string.s_306), intent(ACTION_REJECT, 2))
                .build()
            // From API 33 on, posting needs POST_NOTIFICATIONS. Without it, nothing is shown and
            // show still returns success.
            if (Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                NotificationManagerCompat.from(ctx).notify(ID, notif)
            }
        }.onFailure { NearbyLog.add("notify: ${it.javaClass.simpleName}") }
    }

    fun hide(ctx: Context) {
        // Errors from cancelling are swallowed.
        runCatching { NotificationManagerCompat.from(ctx).cancel(ID) }
    }
}
