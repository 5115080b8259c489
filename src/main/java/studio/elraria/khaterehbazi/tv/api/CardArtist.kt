package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/** An artist credit on a card. */
@Serializable
data class CardArtist(
    val fa: String,
    val en: String,
    val role: String = "singer",
)
