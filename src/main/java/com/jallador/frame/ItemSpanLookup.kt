/*
 * Adapts an item-based span function to the index-based form the grid calls.
 */
package com.jallador.frame

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps a lazy grid index to the span of the item at that position.
private class ItemSpanLookup(
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
    private val items: List<Any>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The grid's scope is passed through unchanged, so the span function can still read values
     * such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
