/*
 * Room-creation payload for kotlinx serialization; every field is optional, defaulting to null.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomRequest(
    val settings: SettingsPatch? = null,
    val roomName: String? = null,
    val setup: Boolean? = null,
)
