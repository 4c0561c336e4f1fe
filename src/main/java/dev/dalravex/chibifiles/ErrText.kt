/*
 * Maps a throwable's message to a localized string by matching errno names or their usual wording,
 * returning the raw message otherwise.
 */
package dev.dalravex.chibifiles

/**
 * User-facing messages for system I/O errno text, including no-space-left cases.
 */
object ErrText {
    fun human(e: Throwable): String {
        // With no message, the exception's simple class name is returned.
        val msg = e.message ?: return e.javaClass.simpleName
        // Checks run top-down, so the first matching case wins.
        return when {
            "EFAULT" in msg || msg.contains("Bad address", ignoreCase = true) ->
                T.s(R.string.s_087)
            "EIO" in msg || msg.contains("I/O error", ignoreCase = true) ->
                T.s(R.string.s_088)
            "EACCES" in msg || msg.contains("Permission denied", ignoreCase = true) ->
                T.s(R.string.s_089)
            "EROFS" in msg || msg.contains("Read-only file system", ignoreCase = true) ->
                T.s(R.string.s_090)
            "ENOSPC" in msg || msg.contains("No space left", ignoreCase = true) ->
                T.s(R.string.s_091)
            else -> msg
        }
    }
}
