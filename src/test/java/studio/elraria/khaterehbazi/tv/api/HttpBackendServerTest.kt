/*
 * Calls HttpBackend directly against StubServer for the paths no controller takes: resuming a
 * room, being refused on the socket with a wrong app key, and ending a room.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The REST and socket calls that no controller path makes, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HttpBackendServerTest {
    @Test fun aRoomIsResumedEndedAndAWrongKeyRefusedOnTheSocket() = runBlocking {
        val backend = StubServer.backend()
        val made = (backend.createRoom(CreateRoomRequest(roomName = "Nowruz")) as ApiResult.Ok).value
        val resumed = (backend.resume(made.roomCode, made.hostToken) as ApiResult.Ok).value
        assertEquals(made.joinUrl, resumed.joinUrl)
        assertEquals("Nowruz", resumed.state.roomName)
        // A wrong host token is refused with 403 and the code badToken.
        assertEquals(ApiResult.Failed(403, "badToken"), backend.resume(made.roomCode, "nope"))

        val conn = StubServer.backend(key = "wrong").connect(made.roomCode, made.hostToken)
        try {
            // The refusal arrives as an event on the socket flow, not as a thrown error; the
            // connection is closed even if the wait times out.
            assertEquals(RoomEvent.Refused("badAppKey"), withTimeout(10_000) { conn.events.first { it is RoomEvent.Refused } })
        } finally {
            conn.close()
        }

        assertEquals(ApiResult.Ok(Unit), backend.endRoom(made.roomCode, made.hostToken))
        assertEquals(ApiResult.Failed(404, "roomNotFound", "closedByHost"), backend.resume(made.roomCode, made.hostToken))
    }
}
