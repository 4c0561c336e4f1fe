/*
 * Turns update manifest text into a validated AppUpdate, returning null when the android object or
 * a required field is missing or malformed, the version is not newer, or NetPolicy rejects the
 * URL.
 */
package dev.dalravex.chibifiles

import org.json.JSONObject

/** Parser/validator for the update manifest. */
object UpdateParser {
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    /** Returns a validated update, or null (treat as "no update"). */
    fun parse(json: String?, currentCode: Int): AppUpdate? {
        if (json == null) return null
        val android = runCatching {
            JSONObject(json.trim().removePrefix("\uFEFF"))   // tolerate a UTF-8 BOM
        }.getOrNull()?.optJSONObject("android") ?: return null

        val code = android.opt("versionCode") as? Number ?: return null
        val name = android.opt("versionName") as? String ?: return null
        if (name.isBlank()) return null
        val url = android.opt("url") as? String ?: return null
        // A fractional versionCode such as 12.9 is truncated to 12 before the comparison.
        if (code.toInt() <= currentCode) return null                 // not newer
        if (!NetPolicy.apkAllowed(url)) return null

        // A present but malformed hash rejects the whole update, while a missing key only leaves
        // the hash null.
        val sha = if (android.has("sha256")) {
            (android.opt("sha256") as? String)?.trim()?.lowercase()
                ?.takeIf { it.matches(HEX64) } ?: return null
        } else null                                                  // absent → null

        val notes = HashMap<String, String>()
        // Non-string or blank notes are dropped, and kept ones are capped at 1000 characters.
        android.optJSONObject("notes")?.let { no ->
            no.keys().forEach { k ->
                (no.opt(k) as? String)?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { notes[k] = it.take(1000) }
            }
        }
        return AppUpdate(
            name.take(20), code.toInt(),
            url, notes, sha,
        )
    }

}
