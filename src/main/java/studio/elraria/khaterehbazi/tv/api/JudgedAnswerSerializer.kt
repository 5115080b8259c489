package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement

/** Picks the shape from its `kind` field: `steal` or, otherwise, a pass. */
object JudgedAnswerSerializer : JsonContentPolymorphicSerializer<JudgedAnswer>(JudgedAnswer::class) {
    /**
     * Any kind other than "steal" selects Pass, so unknown kinds decode as a pass.
     */
    override fun selectDeserializer(element: JsonElement) =
        if (element.field("kind") == "steal") JudgedAnswer.Steal.serializer()
        else JudgedAnswer.Pass.serializer()
}
