package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import studio.elraria.khaterehbazi.tv.api.PlayerSummary

/** Maps a grid index to the span that [span] gives for the item at that index. */
internal class ItemSpan(
    private val span: LazyGridItemSpanScope.(Pair<PlayerSummary, Int>) -> GridItemSpan,
    private val items: List<Pair<PlayerSummary, Int>>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed on as span's receiver. Indices come from the same items list the grid
     * counts, so every index is in range.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
