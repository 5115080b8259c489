/*
 * Serializable room record; decoding fails unless all three non-null string fields are present.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatedRoom(
    val roomCode: String,
    val hostToken: String,
    val joinUrl: String,
)
