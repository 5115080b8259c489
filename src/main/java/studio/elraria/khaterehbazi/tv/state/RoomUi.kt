package studio.elraria.khaterehbazi.tv.state

import studio.elraria.khaterehbazi.tv.api.HostState

/** Everything the UI needs: the room plus how fresh it is. */
data class RoomUi(
    val code: String,
    val joinUrl: String,
    val state: HostState? = null,
    val receivedAtMs: Long = 0L,
    val connection: Connection = Connection.Connecting,
    val pending: Boolean = false,
)
