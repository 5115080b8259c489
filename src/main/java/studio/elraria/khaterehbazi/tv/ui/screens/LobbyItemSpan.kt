package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import studio.elraria.khaterehbazi.tv.api.PlayerSummary

/** Maps a grid index to the caller's span for the item at that index. */
class LobbyItemSpan(private val span: (LazyGridItemSpanScope, Int, PlayerSummary) -> GridItemSpan, private val items: List<PlayerSummary>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope is passed through, so `span` can use its line size. `i` must be within
     * `items`.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, i, items[i])
}
