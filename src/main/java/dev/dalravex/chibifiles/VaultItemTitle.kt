package dev.dalravex.chibifiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VaultItemTitle(
    private val pal: Pal,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ): Unit {
        // Checks bits 4 and 0, not 1 and 0: skips only with bit 4 set, bit 0 clear and skipping
        // allowed.
        if (changed and 0b0001_0001 != 0b0001_0000 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1640558888, changed, -1, "dev.dalravex.chibifiles.VaultScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FeatureScreens.kt:337)")
            }
            // Text from R.string.s_140, padded 24dp and colored pal.sub; the trailing numbers are
            // flag values.
            Text(
                T
                    .s(
                        R.string.s_140,
                    ),
                Modifier.padding(24.dp),
                pal.sub,
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer,
                48,
                0,
                131064,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
