/*
 * Holds the latest round's result as discarded, or as kept or stolen by a player id, and JSON
 * picks among these cases through RoundOutcomeSerializer.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/** What came of the most recent round. */
@Serializable(with = RoundOutcomeSerializer::class)
sealed interface RoundOutcome {
    @Serializable data object Discarded : RoundOutcome
    @Serializable data class Kept(val playerId: String) : RoundOutcome
    @Serializable data class Stolen(val playerId: String) : RoundOutcome
}
