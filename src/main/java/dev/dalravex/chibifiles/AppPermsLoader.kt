/*
 * Loads entries from AppPermsRepo; any thrown error yields an empty list, which looks the same as
 * having no apps.
 */
package dev.dalravex.chibifiles

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class AppPermsLoader(private val ctx: Context) {
    suspend operator fun invoke(scope: CoroutineScope): List<AppPermEntry> =
        runCatching { AppPermsRepo.list(ctx) }.getOrElse { emptyList() }
}
