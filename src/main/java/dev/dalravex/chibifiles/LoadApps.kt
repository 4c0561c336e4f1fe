/*
 * Lists installed apps by passing the VM's context to AppsRepo.
 */
package dev.dalravex.chibifiles

internal fun AppVm.loadApps(): List<AppEntry> = AppsRepo.list(ctx)
