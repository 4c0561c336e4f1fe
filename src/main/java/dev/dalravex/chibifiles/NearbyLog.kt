package dev.dalravex.chibifiles

import android.os.Build

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Кольцевой лог сессии Chibi Drop: не больше [MAX] строк, старое вытесняется.
 *
 * Каждая строка, записанная через [add], проходит через [mask], который режет MAC.
 *
 * Потокобезопасно: все методы @Synchronized.
 */
object NearbyLog {
    private const val MAX = 300
    private val lines = ArrayDeque<String>()
    private val mac = Regex("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")

    /** Маскирует MAC: остаются лишь два последних октета. */
    fun mask(s: String): String =
        mac.replace(s) { "**:**:**:**:" + it.value.takeLast(5) }

    @Synchronized
    fun add(msg: String, now: Long = System.currentTimeMillis()) {
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(now))
        // Masking happens before storing, so stored lines keep only the last two octets:
        // aa:bb:cc:dd:ee:ff is stored as **:**:**:**:ee:ff.
        lines.addLast("$ts ${mask(msg)}")
        // The oldest lines are dropped until at most 300 remain. Each add normally drops one line.
        while (lines.size > MAX) lines.removeFirst()
    }

    @Synchronized
    fun text(): String = buildString {
        val version = runCatching { "1.6.6" }.getOrElse { "?" }
        append(
            "Chibi Drop log · ChibiFiles $version · " +
                "Android ${Build.VERSION.SDK_INT} · ${Build.MODEL}\n",
        )
        lines.forEach { append(it).append('\n') }
    }

    @Synchronized
    fun clear() = lines.clear()

    @Synchronized
    fun size(): Int = lines.size
}
