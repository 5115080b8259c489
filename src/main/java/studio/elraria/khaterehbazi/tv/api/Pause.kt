package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/** A pause, with the time it began. */
@Serializable
data class Pause(val since: Long)
