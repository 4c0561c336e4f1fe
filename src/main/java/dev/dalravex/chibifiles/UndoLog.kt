package dev.dalravex.chibifiles

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Bounded, persistent undo history (newest first). Undo reverses the recorded
 * op using the existing move/rename/restore primitives.
 *
 * Exposes the most recent entry as a flow; the full history is available via
 * [list]. At most [MAX] entries are kept.
 */
object UndoLog {
    const val MAX = 20
    private val _latest = MutableStateFlow<UndoEntry?>(null)
    val latest: StateFlow<UndoEntry?> = _latest

    /** Clears the latest entry once it has been handled. */
    fun consumed() { _latest.value = null }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("undo_log", Context.MODE_PRIVATE)

    @Synchronized
    fun list(ctx: Context): List<UndoEntry> = try {
        // Any parse failure, including an unknown type name, yields an empty history instead of
        // throwing.
        val a = JSONArray(prefs(ctx).getString("log", "[]"))
        (0 until a.length()).map { j ->
            val o = a.getJSONObject(j)
            val arr = o.getJSONArray("items")
            UndoEntry(
                o.getLong("id"),
                UndoType.valueOf(o.getString("type")),
                o.getLong("time"),
                (0 until arr.length()).map { k ->
                    val it = arr.getJSONObject(k)
                    UndoItem(it.getString("a"), it.getString("b"))
                },
            )
        }
    } catch (_: Throwable) { emptyList() }

    @Synchronized
    private fun save(ctx: Context, l: List<UndoEntry>) {
        val a = JSONArray()
        // Only the newest MAX entries are kept; older ones drop off on every save.
        l.take(MAX).forEach { e ->
            a.put(JSONObject().put("id", e.id).put("type", e.type.name).put("time", e.time)
                .put("items", JSONArray().also { arr ->
                    e.items.forEach { arr.put(JSONObject().put("a", it.a).put("b", it.b)) }
                }))
        }
        prefs(ctx).edit().putString("log", a.toString()).commit()   // commit: written synchronously
    }

    @Synchronized
    fun record(ctx: Context, type: UndoType, items: List<UndoItem>): UndoEntry? {
        if (items.isEmpty()) return null
        val now = System.currentTimeMillis()
        // Id is milliseconds times 1000 plus 0 to 998, e.g. now = 5 gives 5000 to 5998.
        val e = UndoEntry(now * 1000 + (Math.random() * 999).toLong(),
            type, now, items)
        // New entry goes in front so the list stays newest first; save trims it to MAX.
        save(ctx, listOf(e) + list(ctx))
        // Published only after the log has been written.
        _latest.value = e
        return e
    }

    @Synchronized
    fun remove(ctx: Context, id: Long) = save(ctx, list(ctx).filterNot { it.id == id })

    fun clear(ctx: Context) = save(ctx, emptyList())

    /** Reverse one entry. Each inverse step refuses rather than overwriting if
     *  the resulting path is already taken. Returns how many items were
     *  successfully reverted. */
    suspend fun undo(ctx: Context, e: UndoEntry): Result<Int> = runCatching {
        var ok = 0
        val failures = mutableListOf<String>()
        // Items are reverted in reverse order, unwinding the batch opposite to how it was applied.
        for (it in e.items.asReversed()) {
            when (e.type) {
                UndoType.RENAME, UndoType.MOVE -> runCatching {
                    val from = File(it.b)   // current location
                    val to = File(it.a)     // original location
                    require(from.exists()) { T.s(R.string.s_602, from.name) }
                    require(!to.exists()) { T.s(R.string.s_603, to.name) }
                    to.parentFile?.mkdirs()
                    // renameTo can fail, e.g. across mount points. The fallback moves into the
                    // original folder, where a clash may pick a new name, then renames to the
                    // original name.
                    if (!from.renameTo(to)) {
                        val moved = FileOps.move(from.absolutePath, to.parentFile!!.absolutePath, NameConflict.RENAME).getOrThrow()
                        if (File(moved).name != to.name) File(moved).renameTo(to)
                    }
                }
                // For TRASH, b holds the numeric id passed to TrashStore.restore.
                UndoType.TRASH -> TrashStore.restore(ctx, it.b.toLong()).map { }
            }.onSuccess { ok++ }
                .onFailure { ex -> failures += ex.message ?: ex.javaClass.simpleName }
        }
        // Fails only when nothing was reverted; a partial success still returns its count and
        // drops the entry from the log.
        if (ok == 0 && failures.isNotEmpty()) error(failures.first())
        remove(ctx, e.id)
        ok
    }
}
