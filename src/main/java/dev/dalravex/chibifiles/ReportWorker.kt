/*
 * Posts a JSON telemetry payload as a background WorkManager job when the user has consented and a
 * report is due. The HTTP status decides the result: 200 marks the report sent, 4xx other than 429
 * fails the job, and anything else retries.
 */
package dev.dalravex.chibifiles

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL

class ReportWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val c = applicationContext
        // Returning success rather than failure ends the run quietly when there is no consent or
        // no report is due.
        if (!Telemetry.consent(c)) return Result.success()
        if (!Telemetry.isDue(c)) return Result.success()
        return try {
            val conn = (URL(Telemetry.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 10000; readTimeout = 10000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-App-Key", "YOUR_APP_KEY")
            }
            conn.outputStream.use { it.write(Telemetry.payload(c).toString().toByteArray()) }
            val code = conn.responseCode
            conn.disconnect()
            when {
                // A report is only marked sent after a 200 response.
                code == 200 -> { Telemetry.markSent(c); Result.success() }
                code in 400..499 && code != 429 -> Result.failure()  // client errors other than rate limiting are not retried
                else -> Result.retry()
            }
        } catch (e: Exception) {
            // Any exception, including a timeout after 10 seconds, leads to a retry.
            Result.retry()
        }
    }
}
