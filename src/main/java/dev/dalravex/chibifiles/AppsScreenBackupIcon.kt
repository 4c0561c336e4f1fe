/*
 * Draws a backup icon tinted with the palette's accent colour. Its content description is the same
 * string as the save-APK menu label.
 */
package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AppsScreenBackupIcon(pal: Pal) {
    Icon(
        imageVector = Icons.Default.Backup,
        contentDescription = T.s(R.string.s_267),
        tint = pal.accent,
    )
}
