/*
 * Renders one row of a lazy vault list for the entry at index i. Tapping the row runs
 * VaultOpenAction, the VaultEntryLockIcon button runs VaultExportAction, and the VaultDeleteIcon
 * button runs DeleteVaultEntryAction. That last action gets delState, the MutableState shared with
 * the caller that holds the entry pending deletion. The leading icon follows Vault.viewKind of the
 * name, and the second line shows the size plus a folder suffix.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.VaultItemContent(
    items: List<VaultEntry>,
    features: Features,
    pal: Pal,
    delState: MutableState<VaultEntry?>,
    i: Int,
) {
    run {
        // i must be a valid index into items; an out-of-range index throws here.
        val e = items[i]
        val kind = Vault.viewKind(e.name)
        Row(
            Modifier.fillMaxWidth().clickable(onClick = VaultOpenAction(features, e)).testTag("vaultItem")
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = when (kind) {
                    // Image and video kinds get matching icons; every other kind falls back to the
                    // lock icon.
                    Vault.Companion.ViewKind.IMAGE -> Icons.Default.Image
                    Vault.Companion.ViewKind.VIDEO -> Icons.Default.Movie
                    else -> Icons.Default.Lock
                },
                contentDescription = null,
                tint = pal.accent,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the icon, spacer and two
            // buttons are measured, so long names ellipsize instead of pushing the buttons off.
            Column(Modifier.weight(1f)) {
                Text(e.name, color = pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Keeps the text after the first slash: folder "a/b/c" gives "b/c", while a folder
                // with no slash yields an empty sub, so no " · " suffix is appended.
                val sub = e.folder.substringAfter('/', "")
                Text(
                    formatSize(e.size) + if (sub.isNotEmpty()) " · $sub" else "",
                    color = pal.sub,
                    fontSize = 11.sp,
                )
            }
            IconButton(onClick = VaultExportAction(features, e)) { VaultEntryLockIcon(pal) }
            IconButton(onClick = DeleteVaultEntryAction(e, delState)) { VaultDeleteIcon(pal) }
        }
    }
}
