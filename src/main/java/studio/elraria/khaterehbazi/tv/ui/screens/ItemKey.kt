package studio.elraria.khaterehbazi.tv.ui.screens

import studio.elraria.khaterehbazi.tv.api.PlayerSummary

/** Maps a grid index to the key that [key] gives for the item at that index. */
internal class ItemKey(
    private val key: (Pair<PlayerSummary, Int>) -> Any,
    private val items: List<Pair<PlayerSummary, Int>>,
) : (Int) -> Any {
    /**
     * index must be below items.size. Compose requires grid keys to be unique, so two items giving
     * the same key make the grid throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
