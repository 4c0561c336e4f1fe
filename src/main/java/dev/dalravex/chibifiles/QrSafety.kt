package dev.dalravex.chibifiles

import java.net.URI

/**
 * Only an http/https URL with a host and no whitespace is offered for
 * opening; everything else stays plain text.
 */
object QrSafety {
    fun openableUrl(text: String): String? {
        val t = text.trim()
        val uri = runCatching { URI(t) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        if (uri.host.isNullOrBlank()) return null
        if (t.any { it.isWhitespace() }) return null
        return t
    }
}
