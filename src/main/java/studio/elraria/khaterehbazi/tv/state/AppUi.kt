/*
 * Holds the app's screen state as read-only values: config loading, an optional blocker, room
 * creation progress or error, the room, a notice, end states.
 */
package studio.elraria.khaterehbazi.tv.state

import studio.elraria.khaterehbazi.tv.api.AppConfig

data class AppUi(
    val loadingConfig: Boolean = true,
    val config: AppConfig? = null,
    val blocker: Blocker? = null,

    val creating: Boolean = false,
    val createError: String? = null,

    val room: RoomUi? = null,
    val notice: Notice? = null,

    val ended: String? = null,

    val guestOver: GuestOver? = null,
)
