/*
 * Decodes a RoundOutcome from JSON by looking at the object's content rather than at a class
 * discriminator.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

internal object RoundOutcomeSerializer : JsonContentPolymorphicSerializer<RoundOutcome>(RoundOutcome::class) {
    /**
     * "stolen" and "kept" map to their cases and every other kind value falls back to Discarded,
     * so {"kind":"kept","playerId":"p1"} gives Kept("p1").
     */
    override fun selectDeserializer(element: JsonElement): KSerializer<out RoundOutcome> =
        when (element.field("kind")) {
            "stolen" -> RoundOutcome.Stolen.serializer()
            "kept" -> RoundOutcome.Kept.serializer()
            else -> RoundOutcome.Discarded.serializer()
        }
}
