package dev.dalravex.chibifiles

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a grid index to the span of the item at that index.
class PhotosScreenPhotosSpan(private val s: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val src: List<*>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Passes the scope and the item at i to s. src must match the grid's item list.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = s(scope, src[i])
}
