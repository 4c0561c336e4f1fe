package dev.dalravex.chibifiles

/** Persisted feature options. */
object FeaturePrefs {
    private fun p(ctx: android.content.Context) =
        ctx.getSharedPreferences("chibifiles_features", android.content.Context.MODE_PRIVATE)

    // PC send destination, stored as separate fields.
    fun pc(ctx: android.content.Context): PcConfig {
        val sp = p(ctx)
        // Legacy single-field value, used only as defaults for the separate fields.
        val legacy = sp.getString("pc_url", "") ?: ""
        // A legacy value only seeds defaults; with none, the host is empty and the port is 8799.
        val (lh, lp) = if (legacy.isNotBlank()) PcSend.parse(legacy) else "" to PcSend.DEFAULT_PORT
        // Separately stored fields, when present, override whatever the legacy value supplied.
        return PcConfig(
            host = sp.getString("pc_host", lh) ?: lh,
            port = sp.getInt("pc_port", lp),
            token = sp.getString("pc_token", "") ?: "",
            folder = sp.getString("pc_folder", "") ?: "",
        )
    }
    /**
     * Only the host part of PcSend.parse(c.host) is kept; the port always comes from c.port.
     */
    fun setPcConfig(ctx: android.content.Context, c: PcConfig) {
        // Drop the legacy field and write the separate fields, clamping the port to a valid range.
        p(ctx).edit()
            .remove("pc_url")
            .putString("pc_host", PcSend.parse(c.host).first.trim())
            .putInt("pc_port", c.port.coerceIn(1, 65535))
            .putString("pc_token", c.token.trim())
            .putString("pc_folder", c.folder.trim())
            .apply()
    }

    /**
     * Defaults to 100 when unset. The setter clamps to 1..100000.
     */
    fun bigMb(ctx: android.content.Context): Int = p(ctx).getInt("big_mb", 100)
    fun setBigMb(ctx: android.content.Context, mb: Int) { p(ctx).edit().putInt("big_mb", mb.coerceIn(1, 100000)).apply() }
}
