/*
 * Adapts a span lambda that takes index and item into the (scope, index) form a lazy grid calls.
 * The item is read from the captured list.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class RevealScreenIndexedSpan<T>(
    private val span: LazyGridItemSpanScope.(index: Int, item: T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the lambda's receiver, so the lambda can read the grid's line-span values.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(index, items[index])
}
