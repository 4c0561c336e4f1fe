/*
 * Opens a system share chooser for an exported APK file.
 */
package dev.dalravex.chibifiles

import android.content.Intent
import java.io.File

fun exportAppChooser(vm: AppVm, f: File) {
    // NEW_TASK lets a non-activity context start the chooser, and the read grant lets the chosen
    // app open the file.
    val chooser = Intent.createChooser(ApkExport.shareIntent(vm.ctx, f), T.s(R.string.s_644, f.name))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    vm.ctx.startActivity(chooser)
}
