package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class RecentItemContent(
    private val items: List<Any>,
    private val vm: AppVm,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ): Unit {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skips only when bits 7, 4 and 1 are set, bit 0 is clear and the composer allows
        // skipping.
        if (dirty and 0b10010011 xor 0b10010010 != 0 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val item = items[index]
            // Throws ClassCastException if items holds anything other than a RecentEntity.
            val rec = item as RecentEntity
            composer.startReplaceGroup(
                744649726,
            )
            val title = rec.title
            val path = rec.path
            val icon = Icons.Default.History
            // Remembered open action, recreated when vm or the entry changes
            composer.startReplaceGroup(-1915640179)
            // Uses `or`, not `||`, so both changed calls always run and the slot order stays
            // fixed.
            val openChanged = composer.changedInstance(vm) or composer.changed(rec)
            var onOpen = composer.rememberedValue()
            if (openChanged || onOpen == Composer.Empty) {
                onOpen = RecentOpenAction(vm, rec)
                composer.updateRememberedValue(onOpen)
            }
            composer.endReplaceGroup()
            // There is no locate action; 24576 (0x6000, bits 13–14) is passed where the favorites
            // row passes 0.
            PlaceRow(
                title,
                path,
                icon,
                onOpen as () -> Unit,
                null,
                composer,
                24576,
            )
            // Closes the group opened with 744649726.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
