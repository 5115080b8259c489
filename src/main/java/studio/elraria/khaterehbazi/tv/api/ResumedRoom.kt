/*
 * Serializable record pairing a room's code and join URL with its HostState.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class ResumedRoom(
    val roomCode: String,
    val joinUrl: String,
    val state: HostState,
)
