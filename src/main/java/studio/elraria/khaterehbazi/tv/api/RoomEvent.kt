package studio.elraria.khaterehbazi.tv.api

/** Connection lifecycle events; room snapshots arrive as [State]. */
sealed interface RoomEvent {
    /**
     * Wraps each room snapshot; the other events report connection changes, not room state.
     */
    data class State(val state: HostState) : RoomEvent

    /** Server refused the room, with an optional ending reason. */
    data class Refused(val code: String, val endedReason: String? = null) : RoomEvent

    /** Room ended; the reason is the labelled ending to show. */
    data class RoomEnded(val reason: String) : RoomEvent

    /** Live socket dropped before an acknowledged refusal/ending. */
    data object Disconnected : RoomEvent

    /**
     * The message may be null when the failure carries none.
     */
    data class TransportError(val message: String?) : RoomEvent
}
