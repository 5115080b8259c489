package studio.elraria.khaterehbazi.tv.ui.screens

import studio.elraria.khaterehbazi.tv.api.PlayerSummary

/** Maps a grid index to the content type that [contentType] gives for the item at that index. */
internal class ItemContentType(
    private val contentType: (Pair<PlayerSummary, Int>) -> Any?,
    private val items: List<Pair<PlayerSummary, Int>>,
) : (Int) -> Any? {
    /**
     * A null content type is allowed. index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
