/*
 * Backs up an app's APK through AppsRepo, giving the file or a failure.
 */
package dev.dalravex.chibifiles

import java.io.File

fun backupAppResult(vm: AppVm, app: AppEntry): Result<File> = AppsRepo.backupApk(vm.ctx, app)
