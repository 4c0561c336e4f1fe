/*
 * Stateless helpers compute percentages, space checks and throttling decisions for long file
 * operations. SpeedWindow keeps recent samples to estimate transfer speed. Callers store their
 * last post time and percentage and pass them back each tick.
 */
package dev.dalravex.chibifiles

/**
 * Progress helpers for long file operations.
 */
object FileOpProgress {

    /** Minimum interval between slow progress/notification updates. */
    const val THROTTLE_MS = 1_000L
    /** Window for a smoothed transfer speed estimate (bytes/sec). */
    const val SPEED_WINDOW_MS = 2_500L

    fun pct(done: Long, total: Long): Int {
        if (total <= 0L) return 0
        // Example: done 50, total 200 gives 25; done above total clamps to 100.
        return ((done * 100) / total).coerceIn(0, 100).toInt()
    }

    /** True when the error or the free space suggests the volume is full (ENOSPC). */
    fun looksLikeNoSpace(err: Throwable, free: Long, remaining: Long): Boolean =
        FileOps.isNoSpace(err) || free < remaining.coerceAtLeast(1) + 1024 * 1024

    fun speedLabel(bytesPerSec: Long, unit: String = T.s(R.string.s_448)): String {
        if (bytesPerSec <= 0L) return ""
        return "${formatSize(bytesPerSec)}$unit"
    }

    /**
     * A path whose size lookup throws or is negative counts as zero.
     */
    fun totalBytes(paths: List<String>): Long =
        paths.sumOf { runCatching { FileOps.countSize(it) }.getOrDefault(0L).coerceAtLeast(0) }

    fun hasRoom(need: Long, free: Long, reserve: Long = 8L * 1024 * 1024): Boolean =
        need + reserve <= free

    fun shouldPost(
        lastMs: Long,
        nowMs: Long,
        lastPct: Int,
        pct: Int,
        force: Boolean,
        minIntervalMs: Long = THROTTLE_MS,
        textChanged: Boolean = false,
    ): Boolean {
        if (force) return true
        if (lastMs == 0L) return true
        // A zero lastMs posts at once; an unchanged percentage is skipped unless the text changed,
        // otherwise elapsed time decides.
        if (pct == lastPct && !textChanged) return false
        return nowMs - lastMs >= minIntervalMs
    }

    fun shouldUpdate(lastMs: Long, nowMs: Long, force: Boolean, minIntervalMs: Long = THROTTLE_MS): Boolean {
        if (force || lastMs == 0L) return true
        return nowMs - lastMs >= minIntervalMs
    }

    class SpeedWindow(private val windowMs: Long = SPEED_WINDOW_MS) {
        private val samples = ArrayDeque<Pair<Long, Long>>() // timeMs -> totalBytes done

        fun update(nowMs: Long, bytesDone: Long): Long {
            samples.addLast(nowMs to bytesDone)
            // Samples older than windowMs are dropped, so the speed reflects only recent progress.
            while (samples.isNotEmpty() && nowMs - samples.first().first > windowMs) {
                samples.removeFirst()
            }
            if (samples.size < 2) return 0L
            val dtMs = samples.last().first - samples.first().first
            val dBytes = samples.last().second - samples.first().second
            // A backwards byte count or a single timestamp yields 0. Example: 5,000,000 bytes over
            // 2,500 ms gives 2,000,000 bytes/sec.
            if (dtMs <= 0L || dBytes < 0L) return 0L
            return (dBytes * 1000L) / dtMs
        }
    }
}
