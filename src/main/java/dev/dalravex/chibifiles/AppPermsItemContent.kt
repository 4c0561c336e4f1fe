/*
 * Renders one app entry of a permission list as a bordered, full-width card whose tap runs an
 * AppPermSettingsAction for that entry. The visible row is drawn by AppPermRowContent, which gets
 * the same entry, palette, dark flag and group.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** App-permission card: the row opens the app's system settings. */
@Composable
internal fun LazyItemScope.AppPermsItemContent(
    item: AppPermEntry,
    pal: Pal,
    ctx: Context,
    vm: AppVm,
    dark: Boolean,
    group: PermGroup,
) {
    // The handler is remembered and rebuilt only when the item scope, context, entry or view model
    // changes, so recomposition keeps the same lambda for the clickable.
    val click = remember(this, ctx, item, vm) { AppPermSettingsAction(this, ctx, item, vm)::invoke }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = click)
            .testTag("permApp"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = pal.card),
        border = BorderStroke(1.dp, pal.sep),
    ) { with(AppPermRowContent(item, pal, dark, group)) { Content() } }
}
