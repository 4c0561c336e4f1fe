/*
 * Throttles progress notifications: allow defers to FileOpProgress.shouldPost, and when it says
 * yes, records time, percent and text and counts the post.
 */
package dev.dalravex.chibifiles

class NotifGate(private val minMs: Long = 1000L) {
    private var lastMs = 0L
    private var lastPct = -1
    private var lastText = ""
    var posted = 0; private set

    fun allow(now: Long, pct: Int, text: String, force: Boolean): Boolean {
        val textChanged = text != lastText
        if (!FileOpProgress.shouldPost(lastMs, now, lastPct, pct, force, minMs, textChanged)) return false
        lastMs = now; lastPct = pct; lastText = text; posted++
        return true
    }
}
