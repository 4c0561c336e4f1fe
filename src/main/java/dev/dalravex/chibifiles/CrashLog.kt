package dev.dalravex.chibifiles

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CrashLog {
    const val FILE_NAME = "chibifiles_crash.log"
    const val MAX_BYTES = 384 * 1024 // trim once the file grows past this size
    const val KEEP_BYTES = 192 * 1024 // after trimming keep roughly this much of the tail
    // Redact common path-bearing tokens before persisting. Keeps dev-log value while removing sensitive paths.
    private val PATH_RE = Regex("(/(?:storage|sdcard|mnt|data)/[^\\s:'\"),]*)|(content://[^\\s'\"),]*)|(file://[^\\s'\"),]*)")
    fun install(app: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { write(app, t, e) }
            prev?.uncaughtException(t, e)
        }
    }
    /**
     * Each path runs until whitespace, colon, quote, parenthesis or comma, so "/storage/x/a.txt:
     * denied" becomes "<path>: denied".
     */
    fun redact(s: String): String = s.replace(PATH_RE, "<path>")
    fun logFile(app: Context): File = File(app.filesDir, FILE_NAME)

    // Appends one crash entry to the log file, then trims it to the size cap.
    @Synchronized
    fun write(app: Context, t: Thread?, e: Throwable) {
        val sw = StringWriter(); e.printStackTrace(PrintWriter(sw))
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val text = buildString {
            append("=== ChibiFiles crash ").append(ts).append(" ===\n")
            append("version=1.6.6 (34)\n")
            append("sdk=").append(Build.VERSION.SDK_INT).append(" ").append(Build.MODEL).append("\n")
            append("thread=").append(t?.name).append("\n")
            append(redact(sw.toString())).append("\n\n")
        }
        val f = logFile(app)
        // Append and trim both run under the object lock, so concurrent crash and soft entries
        // never interleave.
        f.appendText(text)
        trim(f)
    }

    // Keep file under cap by keeping only its most recent complete lines.
    fun trim(f: File, max: Int = MAX_BYTES, keep: Int = KEEP_BYTES) {
        if (!f.exists() || f.length() <= max) return
        val all = f.readBytes()
        val start = all.size - keep
        // Advance to next newline so we keep complete lines
        var i = start
        // Drops the partial first line. If no newline follows start, only the marker survives.
        while (i < all.size && all[i] != '\n'.code.toByte()) i++
        val tail = if (i < all.size) all.copyOfRange(i + 1, all.size) else ByteArray(0)
        val marker = "=== truncated ===\n".toByteArray(Charsets.UTF_8)
        // With defaults, a file over 384 KiB shrinks to at most 192 KiB of tail plus this marker.
        f.writeBytes(marker + tail)
    }

    // Lightweight non-fatal error logger - never throws; soft failures go to the same file.
    fun log(app: Context, tag: String, e: Throwable) {
        // The "soft:" prefix tells these entries apart from real crashes.
        runCatching { write(app, Thread.currentThread(), RuntimeException("soft:$tag", e)) }
    }

    fun pathHint(app: Context): String = logFile(app).absolutePath
}
