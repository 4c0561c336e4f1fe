package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class VaultFolderLockIcon(
    private val pal: Pal,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit {
        // Skips only when bit 1 is set, bit 0 is clear and the composer allows skipping.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-345947953, changed, -1, "dev.dalravex.chibifiles.VaultScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FeatureScreens.kt:346)")
            }
            // LockOpen icon tinted pal.text; R.string.s_142 is its content description.
            Icon(
                Icons.Default
                    .LockOpen,
                T
                    .s(
                        R.string.s_142,
                    ),
                Modifier,
                pal.text,
                composer,
                0,
                4,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
