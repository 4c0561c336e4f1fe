package dev.dalravex.chibifiles

/** Data for the PC server connection. */
data class PcConfig(
    val host: String = "",
    val port: Int = PcSend.DEFAULT_PORT,
    val token: String = "",
    val folder: String = "",
) {
    /**
     * Same two checks as missing below; change them together. The port is never checked.
     */
    val configured: Boolean get() = host.isNotBlank() && token.length >= 16

    /** Human-readable list of missing fields. */
    val missing: List<String>
        get() = buildList {
            if (host.isBlank()) add(T.s(R.string.s_449))
            if (token.length < 16) add(T.s(R.string.s_450))
        }
}
