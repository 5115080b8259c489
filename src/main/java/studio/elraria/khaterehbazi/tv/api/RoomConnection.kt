package studio.elraria.khaterehbazi.tv.api

import kotlinx.coroutines.flow.Flow

/**
 * An open connection to one room.
 */
interface RoomConnection {
    val events: Flow<RoomEvent>

    /**
     * Suspends until a result returns, so it must be called from a coroutine.
     */
    suspend fun command(command: Command): CommandResult

    fun close()
}
