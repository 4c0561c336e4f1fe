package dev.dalravex.chibifiles

/** Scan device storage into a [StorageReport]; a failure is logged and gives null. */
fun Features.analyzeStorage(): StorageReport? =
    runCatching { StorageAnalyzer.analyze(ctx) }
        .onFailure { CrashLog.log(ctx, "analyze", it) }
        .getOrNull()
