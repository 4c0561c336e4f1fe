package dev.dalravex.chibifiles

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** App-permission card content and its row click. */
@Composable
private fun LazyItemScope.AppPermsItemContent(
    item: AppPermEntry,
    pal: Pal,
    ctx: Context,
    vm: AppVm,
    dark: Boolean,
    group: MutableState<String?>,
) {
    // Rebuilt only when the scope, context, item or view model changes, so recompositions reuse
    // the same click handler.
    val click = remember(this, ctx, item, vm) {
        {
            val pm = ctx.packageManager
            // Apps without a launch intent get a message instead of being recorded as recent.
            if (pm.getLaunchIntentForPackage(item.pkg) != null) {
                vm.recordRecent(item.file)
                AppInstaller.status = AppInstaller.Status("Opening ${item.label}", null)
                // A failed launch is swallowed; the status line has already been set.
                try { pm.getLaunchIntentForPackage(item.pkg)?.let { ctx.startActivity(it) } } catch (_: Throwable) { }
            } else {
                vm.setMessage(Strings.s(147, item.pkg, ctx))
            }
            // Makes the lambda a () -> Unit for onClick.
            Unit
        }
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = click)
            .testTag("permApp"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = pal.card),
        border = BorderStroke(1.dp, pal.sep),
    ) { AppPermCardContent(item, pal, dark, group) }
}
