package studio.elraria.khaterehbazi.tv.ui.screens

import studio.elraria.khaterehbazi.tv.api.PlayerSummary

/** Maps a grid index to the caller's key for the item at that index. */
class LobbyItemKey(private val key: (Int, PlayerSummary) -> Any, private val items: List<PlayerSummary>) : (Int) -> Any {
    /**
     * `index` must be within `items`. Lazy grids expect each key to stay the same for the same
     * player.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
