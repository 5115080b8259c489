package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/** A deck as the backend lists it. [leadInMs] is set for video decks. */
@Serializable
data class DeckInfo(
    val id: String,
    val fa: String,
    val en: String,
    val playable: Int = 0,
    val art: String? = null,
    val video: Boolean = false,
    val leadInMs: Long = 0,
)
