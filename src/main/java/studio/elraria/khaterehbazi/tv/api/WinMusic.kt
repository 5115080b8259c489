package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Win-celebration tracks, grouped by deck.
 *
 * @property decks Track paths per deck name.
 * @property fallback The default pool, used when a deck has no entry or an empty one. Serialized as `default`.
 */
@Serializable
data class WinMusic(
    val decks: Map<String, List<String>> = emptyMap(),
    @SerialName("default") val fallback: List<String> = emptyList(),
) {
    /**
     * Candidates for a race ended in [deck], or [fallback] when that deck has none.
     */
    fun tracksFor(deck: String): List<String> = decks[deck]?.takeIf { it.isNotEmpty() } ?: fallback
}
