package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Where the active player is placing the song on their timeline: [slot] is the gap index (null
 * before a pick) and [lockedIn] turns true once the pick is final. A frame without it decodes as
 * no pick.
 */
@Serializable
data class ActivePlacement(
    val slot: Int? = null,
    val lockedIn: Boolean = false,
)
