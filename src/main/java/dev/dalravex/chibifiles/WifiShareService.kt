/*
 * Runs a foreground service that hosts a LanServer on the device's LAN address and publishes the
 * server, its URL, its join code and any start error through WifiShareState for the UI to observe.
 * start checks for a LAN address before launching, so a missing network is reported without ever
 * claiming the foreground. onStartCommand goes foreground, picks the address, replaces any earlier
 * server and binds port 8810, falling back to a system-chosen port. The stop action, a failed
 * start, the server's own onStop callback and onDestroy each tear the share down through that
 * shared state.
 */
package dev.dalravex.chibifiles

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class WifiShareService : Service() {

    companion object {
        const val CH = "wifi_share"
        const val NID = 4410
        const val PORT = 8810
        const val ACTION_STOP = "stop"

        fun start(ctx: Context) {
            // Fail fast before claiming a foreground service — never start it and hope.
            val noLan = LanIp.pickLan(ctx) as? LanIp.Pick.No
            if (noLan != null) {
                WifiShareState.error = noLan.why
                return
            }
            WifiShareState.error = null
            ctx.startForegroundService(Intent(ctx, WifiShareService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, WifiShareService::class.java).setAction(ACTION_STOP))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Go foreground first, on every path, before anything can fail.
        goForeground(notification(null))

        if (intent?.action == ACTION_STOP) { stopAll(); return START_NOT_STICKY }

        val lan = when (val res = LanIp.pickLan(this)) {
            is LanIp.Pick.No -> { fail(res.why); return START_NOT_STICKY }
            is LanIp.Pick.Ok -> res.lan
        }

        // Stops any server left from an earlier start command, so a repeated start never leaves
        // two servers running; the new one replaces it in WifiShareState.server below.
        WifiShareState.server?.stop()
        // Passed to the server as onStop: when the server shuts itself down, the URL and code
        // vanish from the UI and the service leaves the foreground and stops.
        val onClosed: () -> Unit = {
            WifiShareState.url = null; WifiShareState.code = null
            stopForegroundCompat(); stopSelf()
        }
        val srv = try {
            LanServer(FileOps.primaryStorage(), lan.addr, PORT,
                prefix = lan.prefix, allowLoopback = LanIp.loopback, onStop = onClosed)
        } catch (t: Throwable) {
            // Port 0 lets the system choose any free port; users learn the actual port through
            // srv.url, not PORT.
            try {   // preferred port failed → any free port
                LanServer(FileOps.primaryStorage(), lan.addr, 0,
                    prefix = lan.prefix, allowLoopback = LanIp.loopback, onStop = onClosed)
            } catch (t2: Throwable) {
                fail(T.s(R.string.s_657)); return START_NOT_STICKY
            }
        }
        WifiShareState.server = srv
        WifiShareState.url = srv.url
        WifiShareState.code = srv.code
        WifiShareState.error = null
        // Posting under the same NID replaces the placeholder notification in place, now showing
        // the URL and join code.
        goForeground(notification(srv.url))
        return START_NOT_STICKY
    }

    private fun goForeground(n: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NID, n)
        }
    }

    /** The share couldn't start: record why, clear the state and stop. */
    private fun fail(why: String) {
        WifiShareState.error = why
        WifiShareState.url = null
        WifiShareState.code = null
        stopForegroundCompat()
        stopSelf()
    }

    /** Best-effort: if leaving the foreground throws, the caller must still
     * reach stopSelf. */
    private fun stopForegroundCompat() { runCatching { stopForeground(STOP_FOREGROUND_REMOVE) } }

    private fun stopAll() {
        WifiShareState.server?.stop(); WifiShareState.server = null
        WifiShareState.url = null; WifiShareState.code = null
        stopForegroundCompat(); stopSelf()
    }

    /**
     * Only the server is stopped and released here; url and code are cleared by the paths that
     * call stopSelf.
     */
    override fun onDestroy() {
        WifiShareState.server?.stop(); WifiShareState.server = null
        super.onDestroy()
    }

    private fun notification(url: String?): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH, T.s(R.string.s_658), NotificationManager.IMPORTANCE_LOW)
        )
        // The distinct request codes 1 and 2 keep the stop and open PendingIntents from matching
        // each other; the stop one delivers ACTION_STOP back to onStartCommand.
        val stop = PendingIntent.getService(
            this, 1, Intent(this, WifiShareService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val open = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The lock screen shows this public version instead of the full text,
        // which carries the URL and join code.
        val title = T.s(R.string.s_659)
        val publicN = Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setContentText(if (url == null) T.s(R.string.s_660) else T.s(R.string.s_661))
            .build()
        // VISIBILITY_PRIVATE plus setPublicVersion keeps the URL and code off the lock screen, and
        // setOngoing keeps the notification from being swiped away while sharing.
        return Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(title)
            .setContentText(if (url == null) T.s(R.string.s_660) else T.s(R.string.s_662, url, WifiShareState.code))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicN)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, T.s(R.string.s_092), stop).build())
            .build()
    }
}
