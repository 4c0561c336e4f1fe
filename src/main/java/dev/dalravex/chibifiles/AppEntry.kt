package dev.dalravex.chibifiles

/** An installed app. */
data class AppEntry(
    val packageName: String,
    val label: String,
    val versionName: String,
    val versionCode: Long,
    val apkPath: String,
    val size: Long,
    val isSystem: Boolean,
    val lastUpdate: Long,
    val firstInstall: Long = 0,
)
