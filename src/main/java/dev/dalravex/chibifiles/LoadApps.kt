package dev.dalravex.chibifiles

/**
 * Installed app entries from AppsRepo, fetched again on every call.
 */
private fun AppVm.loadApps(): List<AppEntry> = AppsRepo.list(ctx)
