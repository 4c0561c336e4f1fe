package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Maps a grid index to the span that `span` gives `items[index]`. */
internal class ItemsGridSpan(
    private val span: LazyGridItemSpanScope.(FileItem) -> GridItemSpan,
    private val items: List<FileItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Calls span with the grid's span scope as receiver. An index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
