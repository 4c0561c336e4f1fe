package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class VaultLockIcon(
    private val pal: Pal,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit {
        // Skips only when bit 1 is set, bit 0 is clear and the composer allows skipping.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(851989049, changed, -1, "dev.dalravex.chibifiles.VaultScreen.<anonymous>.<anonymous>.<anonymous> (FeatureScreens.kt:263)")
            }
            // Lock icon tinted pal.text; R.string.s_125 is its content description.
            Icon(
                Icons.Default
                    .Lock,
                T
                    .s(
                        R.string.s_125,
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
