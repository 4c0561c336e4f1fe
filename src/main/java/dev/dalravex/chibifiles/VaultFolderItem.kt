/*
 * Draws one lazy-list row for the vault folder named items[index], showing its name, file count
 * and total entry size, followed by two icon buttons. The row click and both buttons pass that
 * name to action objects, together with openFolderState, features or delFolderState. Each action
 * object is remembered, so recomposition reuses it until its key changes.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Vault folder row: folder icon + name, file count and total size, open and delete buttons. */
@Composable
internal fun LazyItemScope.VaultFolderItem(
    index: Int,
    items: List<String>,
    folders: Map<String, List<VaultEntry>>,
    openFolderState: MutableState<String?>,
    pal: Pal,
    features: Features,
    delFolderState: MutableState<String?>,
) {
    // The index must be valid for items, or the lookup throws.
    val n = items[index]

    // A name missing from folders counts as an empty group, so the row shows 0 files and a size
    // sum of 0.
    val g = folders[n] ?: emptyList()
    // remember(n) rebuilds the open action only when the folder name changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(n) { VaultOpenFolderAction(n, openFolderState) })
            .testTag("vaultFolder")

            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Folder, null, tint = pal.accent)
        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the text column the leftover width, which keeps both buttons on screen.
        Column(Modifier.weight(1f)) {
            Text(n, color = pal.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // For example, entries of sizes 100 and 250 pass a count of 2 and a sum of 350 to
            // formatSize.
            Text(
                T.s(R.string.s_141, g.size, formatSize(g.sumOf { it.size })),
                color = pal.sub,
                fontSize = 12.sp,
            )

        }
        // This action is keyed on both features and n, so a new features object also rebuilds it.
        IconButton(remember(features, n) { VaultExportFolderAction(features, n) }, content = { VaultFolderLockIcon(pal) })
        IconButton(remember(n) { VaultDeleteFolderAction(n, delFolderState) }, content = { VaultDeleteIcon(pal) })
    }
}
