/*
 * Serializable game outcome; fields absent from decoded input default to no winner IDs and the
 * reason "targetReached".
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class GameResult(
    val winnerIds: List<String> = emptyList(),
    val reason: String = "targetReached",
)
