/*
 * Keeps consent, the install id and the version and day of the last report in one private
 * preferences file, and schedules one network-bound worker from them. setConsent and maybeReport
 * both check consent before enqueuing. isDue compares the stored version and day with the current
 * ones and stays true until markSent records both.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Install telemetry. With consent, an anonymous install UUID is reported once per day
// and on each new app version, via a background worker that needs a network connection.
object Telemetry {

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("telemetry", Context.MODE_PRIVATE)

    /**
     * Counts as asked once any value, true or false, is stored under the key.
     */
    fun asked(ctx: Context) = prefs(ctx).contains("consent")

    fun consent(ctx: Context) = prefs(ctx).getBoolean("consent", false)

    fun setConsent(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("consent", v).apply()
        // Consent is written before maybeReport runs, so its consent check sees the new value;
        // revoking cancels a queued report, and WorkManager errors are ignored.
        if (v) maybeReport(ctx) else runCatching {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
        }
    }

    // Anonymous install id, created on first use together with the first-install time.
    fun installId(ctx: Context): String {
        val p = prefs(ctx)
        return p.getString("uuid", null)
            ?: UUID.randomUUID().toString().also {
                // The first-install time is written only together with a new id.
                p.edit().putString("uuid", it).putLong("first", System.currentTimeMillis()).apply()
            }
    }

    /**
     * Calling installId first creates both values when absent, so the time is normally set.
     */
    fun firstInstall(ctx: Context): Long = installId(ctx).let { prefs(ctx).getLong("first", 0L) }

    fun payload(ctx: Context) = JSONObject().apply {
        put("uuid", installId(ctx))
        put("app", "DemoApp")
        put("manufacturer", Build.MANUFACTURER ?: "")
        put("model", Build.MODEL ?: "")
        put("android", Build.VERSION.RELEASE ?: "")
        put("sdk", Build.VERSION.SDK_INT)
        put("app_version", "1.6.6")
        put("locale", Locale.getDefault().toLanguageTag())
        // Sent in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        put("first_install", firstInstall(ctx) / 1000)
    }

    const val WORK = "install_report"

    @Volatile var url = "https://reports.example/api/install"

    // One day in milliseconds.
    private const val INTERVAL = 86_400_000L

    fun isDue(ctx: Context, now: Long = System.currentTimeMillis()): Boolean {
        val p = prefs(ctx)
        // The day is now divided by one day in milliseconds, so 90_000_000 ms gives day 1; a
        // report falls due again when that index changes, not 24 hours after the last one.
        return p.getString("sentVersion", null) != "1.6.6" ||
            p.getLong("sentDay", -1L) != now / INTERVAL
    }

    fun markSent(ctx: Context, now: Long = System.currentTimeMillis()) {
        prefs(ctx).edit()
            .putString("sentVersion", "1.6.6")
            .putLong("sentDay", now / INTERVAL)
            .apply()
    }

    fun maybeReport(ctx: Context) {
        // Returns without scheduling when consent is off or this version and day are already
        // recorded.
        if (!consent(ctx) || !isDue(ctx)) return
        runCatching {
            val req = OneTimeWorkRequest.Builder(ReportWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()
            // KEEP leaves a pending or running report in place, so repeated calls don't queue
            // duplicates; retries back off exponentially from 30 minutes.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, req)
        }
    }
}
