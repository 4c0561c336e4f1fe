package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class VaultEntryLockIcon(
    private val pal: Pal,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit {
        // Skips only when bit 1 is set, bit 0 is clear and the composer allows skipping.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1897065806, changed, -1, "dev.dalravex.chibifiles.VaultScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FeatureScreens.kt:358)")
            }
            // Same LockOpen icon as the folder row, but described by R.string.s_144.
            Icon(
                Icons.Default
                    .LockOpen,
                T
                    .s(
                        R.string.s_144,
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
