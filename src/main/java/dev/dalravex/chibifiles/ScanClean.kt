/*
 * Runs the scan for one clean mode under a root, logs any failure and returns an empty list
 * instead.
 */
package dev.dalravex.chibifiles

import java.io.File

/** One clean-mode scan. Never throws - an error just means no results. */
fun Features.scanClean(
    mode: CleanMode,
    root: File,
    stop: () -> Boolean,
): List<CleanItem> =
    runCatching {
        when (mode) {
            CleanMode.BIG -> Cleaner.bigFiles(root, bigMb, stop)
            CleanMode.DUPES -> Cleaner.duplicatesAll(root, stop)
            CleanMode.APK -> Cleaner.apkFiles(root, stop)
            CleanMode.OLD_DL -> Cleaner.oldDownloads(root) { stop() }
            CleanMode.MESSENGERS -> Cleaner.messengerJunk(root, stop)
            // Cache mode scans nothing here; it stores the app's own cache size and yields no
            // items.
            CleanMode.CACHE -> {
                setOwnCache(cacheSize()); emptyList()
            }
        }
    }.onFailure { CrashLog.log(ctx, "clean", it) }
        .getOrDefault(emptyList())
