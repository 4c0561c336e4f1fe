package dev.dalravex.chibifiles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class VaultDeleteIcon(
    private val pal: Pal,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ): Unit {
        // Skips only when bit 1 is set, bit 0 is clear and the composer allows skipping.
        if (changed and 0b0011 != 0b0010 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-2111164474, changed, -1, "dev.dalravex.chibifiles.VaultScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FeatureScreens.kt:347)")
            }
            // Delete icon tinted pal.danger, unlike the other icons, which use pal.text.
            Icon(
                Icons.Default
                    .Delete,
                T
                    .s(
                        R.string.s_143,
                    ),
                Modifier,
                pal.danger,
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
