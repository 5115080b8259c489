/*
 * Adapts a per-item span lambda to the (scope, index) form a lazy grid calls, with the item read
 * from the captured list.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ScoreboardItemsSpan<T>(
    private val span: LazyGridItemSpanScope.(item: T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Calls span with scope as its receiver, so the lambda can size the item from the grid's line
     * spans.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
