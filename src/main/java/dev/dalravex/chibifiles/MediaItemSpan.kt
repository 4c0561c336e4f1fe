/*
 * Adapts a span lambda that also needs the entry to the grid's (scope, index) signature by looking
 * up items[i] for each call.
 */
package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MediaItemSpan(
    private val span: (LazyGridItemSpanScope, Int, MediaEntry) -> GridItemSpan,
    private val items: List<MediaEntry>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(scope: LazyGridItemSpanScope, i: Int) = span(scope, i, items[i])
}
