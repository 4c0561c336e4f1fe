package dev.dalravex.chibifiles

/**
 * Delete the app's own cache, everything except the apk_export folder.
 */
fun Features.clearOwnCache(): Unit? =
    ctx.cacheDir
        .listFiles()
        ?.filter { it.name != ApkExport.DIR }
        ?.forEach { it.deleteRecursively() }
