/*
 * Opens the system app-details screen for one entry's package, and reports failure through the
 * view model's message instead of crashing.
 */
package dev.dalravex.chibifiles

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope

internal class AppPermSettingsAction(
    private val itemScope: LazyItemScope,
    private val context: Context,
    private val entry: AppPermEntry,
    private val vm: AppVm
) {
    operator fun invoke() {
        runCatching {
            // NEW_TASK lets this start from a non-Activity context; any exception thrown goes to
            // onFailure.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${entry.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { vm.message = T.s(R.string.s_435) }
    }
}
