package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Decoding fills in missing connected and cardsCount with true and 0.
 */
@Serializable
data class PlayerSummary(
    val id: String,
    val name: String,
    val connected: Boolean = true,
    val cardsCount: Int = 0,
    /** Cards this player has stolen from others so far. */
    val captured: Int = 0,
)
