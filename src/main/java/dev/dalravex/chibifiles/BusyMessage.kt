package dev.dalravex.chibifiles

/** Run a busy task with live progress and cancel checks. */
suspend fun Features.busyMessage(block: suspend ((Long, Long) -> Unit, () -> Boolean) -> String): String =
    block(
        { done, total -> setBusyProgress(if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f) },
        { cancelFlag },
    )
