package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class AppConfig(
    val apiVersion: Int = 1,
    val minAppVersion: Int = 1,
    val publicUrl: String? = null,
    val audio: AudioInfo = AudioInfo(),
    val decks: List<DeckInfo> = emptyList(),
    val settings: SettingsSpec = SettingsSpec(),
    val winMusic: WinMusic = WinMusic(),
) {
    /**
     * On duplicate ids the first match wins.
     */
    fun deck(id: String): DeckInfo? = decks.firstOrNull { it.id == id }
    /**
     * The default playable set shown on the landing page. Once the "pop" deck
     * is playable, the per-era decks are left out; without it they stay in.
     * The list keeps the host's order and is capped at [max] entries.
     */
    fun landingDecks(max: Int = 5): List<DeckInfo> {
        val playable = decks.filter { it.playable > 0 }
        // Only a playable "pop" deck hides the era decks; an unplayable one does not.
        val hasPop = playable.any { it.id == "pop" }
        // A negative max makes take throw.
        return playable.filter { deck -> !(hasPop && deck.id in ERA_DECK_IDS) }.take(max)
    }
}
