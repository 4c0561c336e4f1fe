package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Row content for each favorite in the lazy list. */
class FavoritesItemContent(
    private val items: List<Any>,
    private val vm: AppVm,
    private val f: Features,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ): Unit {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Compares scope only when the caller left its two bits unset: 0b0100 means changed,
        // 0b0010 means unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // Same for index in bits 4–5: 0b0010_0000 means changed, 0b0001_0000 means unchanged.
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
            // Throws ClassCastException if items holds anything other than a FavoriteEntity.
            val fav = item as FavoriteEntity
            // Must be closed by the endReplaceGroup after PlaceRow, because groups nest strictly.
            composer.startReplaceGroup(
                744337153,
            )
            val title = fav.title
            val path = fav.path
            val icon = Icons.Default.Star
            // Remembered open action, recreated when vm or the entry changes
            composer.startReplaceGroup(-1915650387)
            // Uses `or`, not `||`, so both changed calls always run and the slot order stays
            // fixed.
            val openChanged = composer.changedInstance(vm) or composer.changed(fav)
            var onOpen = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, as on first composition.
            if (openChanged || onOpen == Composer.Empty) {
                onOpen = FavoriteOpenAction(vm, fav)
                composer.updateRememberedValue(onOpen)
            }
            composer.endReplaceGroup()
            // Remembered locate action, recreated when f or the entry changes
            composer.startReplaceGroup(-1915649294)
            val locateChanged = composer.changedInstance(f) or composer.changed(fav)
            var onLocate = composer.rememberedValue()
            if (locateChanged || onLocate == Composer.Empty) {
                onLocate = FavoriteLocateAction(f, fav)
                composer.updateRememberedValue(onLocate)
            }
            composer.endReplaceGroup()
            // The remembered values are typed Any, so these casts depend on the action classes
            // being () -> Unit.
            PlaceRow(
                title,
                path,
                icon,
                onOpen as () -> Unit,
                onLocate as () -> Unit,
                composer,
                0,
            )
            // Closes the group opened with 744337153.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the previous output for this row is reused.
            composer.skipToGroupEnd()
        }
    }
}
