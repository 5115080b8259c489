package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Host settings for a game. Every field has a default, so omitted fields
 * fall back to these values when decoded.
 *
 * `digits`: "fa" (default) selects Persian digits.
 */
@Serializable
data class GameSettings(
    val deck: String = "cinema",
    val targetCards: Int = 10,
    val calendar: String = "shamsi",
    val maxPlayers: Int = 20,
    val roundTimerSec: Int = 60,
    val stealTieBreak: String = "first",
    val turnOrder: String = "join",
    val digits: String = "fa",
    val hardSteals: Boolean = false,
    val audio: String? = null,
    val decisionSec: Int? = null,
) {
    /**
     * True when the audio option is "apple".
     */
    val apple: Boolean get() = audio == "apple"
}
