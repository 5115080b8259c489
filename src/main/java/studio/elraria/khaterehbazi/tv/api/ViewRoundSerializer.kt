package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Discriminates [ViewRound] on its `phase` tag:
 *   "playing" → [ViewRound.Playing], "awaitingReady" → [ViewRound.AwaitingReady],
 *   "revealed" → [ViewRound.Revealed]; any other or missing tag → [ViewRound.Unknown].
 */
object ViewRoundSerializer :
    JsonContentPolymorphicSerializer<ViewRound>(ViewRound::class) {
    /**
     * Any unmatched phase decodes as Unknown instead of throwing, so a state frame with a new
     * phase still parses rather than being skipped.
     */
    override fun selectDeserializer(element: JsonElement): KSerializer<out ViewRound> =
        when (element.field("phase")) {
            "playing" -> ViewRound.Playing.serializer()
            "awaitingReady" -> ViewRound.AwaitingReady.serializer()
            "revealed" -> ViewRound.Revealed.serializer()
            else -> ViewRound.Unknown.serializer()
        }
}
