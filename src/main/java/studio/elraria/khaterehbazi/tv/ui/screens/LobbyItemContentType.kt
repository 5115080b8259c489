package studio.elraria.khaterehbazi.tv.ui.screens

import studio.elraria.khaterehbazi.tv.api.PlayerSummary

/** Content type for each seat: always null, so all seats share one type. */
class LobbyItemContentType(private val items: List<PlayerSummary>) : (Int) -> Any? {
    /**
     * `items[i]` is still read, so an out-of-range index throws here as it does in the key and
     * span lambdas.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}
