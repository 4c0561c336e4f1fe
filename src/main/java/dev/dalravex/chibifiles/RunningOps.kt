package dev.dalravex.chibifiles

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracks operations that are currently running.
 * start() before the op, done() after; an op that was started but never marked done
 * is still reported by wasRunning().
 * start() writes synchronously with commit(); done() uses apply().
 */
object RunningOps {
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ops_running", Context.MODE_PRIVATE)

    /** True if this op was started and not yet marked done. */
    fun wasRunning(ctx: Context, id: String): Boolean = prefs(ctx).getBoolean(id, false)

    fun start(ctx: Context, id: String) {
        // commit() blocks until written, so the flag survives if the process dies during the op.
        prefs(ctx).edit().putBoolean(id, true).commit()
    }

    fun done(ctx: Context, id: String) {
        prefs(ctx).edit().remove(id).apply()
    }

    /**
     * True while any op is flagged, because done() removes keys rather than storing false.
     */
    fun hasAny(ctx: Context): Boolean = prefs(ctx).all.isNotEmpty()
}
