/*
 * Runs HostController over HttpBackend and SocketRoomConnection against the stub servers whose
 * URLs and key StubServer reads from system properties. Under Robolectric, Dispatchers.Main runs
 * on the main looper, and StubServer.await idles that looper between polls so the controller's
 * coroutines run while the test waits. The tests cover config blockers, a room followed from
 * creation until the server ends it, guest-token replacement and the guest limit, and saved rooms
 * the server refuses on start.
 */
package studio.elraria.khaterehbazi.tv.state

import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.Backend
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.CreateRoomRequest
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.StubServer
import studio.elraria.khaterehbazi.tv.api.StubServer.await
import studio.elraria.khaterehbazi.tv.api.StubServer.seat
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.prefs.MemoryPrefs
import studio.elraria.khaterehbazi.tv.prefs.SavedRoom

/** HostController over HttpBackend and SocketRoomConnection against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerRoomTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Each controller built is kept so tearDown can dispose it before the scope is cancelled.
     */
    private val controllers = mutableListOf<HostController>()

    @After fun tearDown() {
        controllers.forEach { it.dispose() }
        scope.cancel()
    }

    /**
     * Builds a controller at version 15, starts it and returns only once the config answer has
     * arrived.
     */
    private fun started(prefs: MemoryPrefs = MemoryPrefs(), backend: Backend = StubServer.backend()) =
        HostController(scope, prefs, 15, System::currentTimeMillis, backend).apply {
            controllers += this
            start()
            await<AppUi>("config") { ui.value.takeIf { !it.loadingConfig } }
        }

    private val HostController.state get() = ui.value.room?.state

    @Test fun configAndItsBlockers() {
        val ok = started().ui.value
        assertNull(ok.blocker)
        // landingDecks gives the stub's decks in order.
        assertEquals(listOf("cinema", "pop"), ok.config!!.landingDecks().map { it.id })
        // A wrong key gives NotAuthorised, and the old server's required version 99 is above 15,
        // so it gives UpdateRequired.
        assertEquals(Blocker.NotAuthorised, started(backend = StubServer.backend(key = "wrong")).ui.value.blocker)
        assertEquals(Blocker.UpdateRequired, started(backend = StubServer.backend(StubServer.oldUrl)).ui.value.blocker)
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connecting fails with Unreachable.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val dead = StubServer.backend("http://${InetAddress.getLoopbackAddress().hostAddress}:$closed")
        assertEquals(Blocker.Unreachable, started(backend = dead).ui.value.blocker)
    }

    @Test fun aCreatedRoomFollowsTheServerUntilTheServerEndsIt() {
        val prefs = MemoryPrefs()
        val c = started(prefs)
        c.startGame()
        // Waits for the first frame over the socket, which marks the room Live.
        val room = await("the first frame") { c.ui.value.room?.takeIf { it.connection == Connection.Live } }
        assertEquals(room.code, prefs.savedRoom!!.roomCode)
        // No guest token was stored, so creating the room had to obtain one and save it.
        assertTrue(prefs.guestToken!!.isNotEmpty())
        assertEquals(HostState.PHASE_LOBBY, room.state!!.phase)
        assertTrue(room.state!!.setup)

        // Seats players through the stub's own endpoint, as a phone joining would.
        seat(room.code, "Sara")
        await("a seated player") { c.state?.players?.singleOrNull()?.takeIf { it.name == "Sara" } }
        c.send(Command.Start)
        // With one seated player, Start is refused and the notice carries the reason.
        assertEquals("notEnoughPlayers", await("the notice") { c.ui.value.notice }.code)

        seat(room.code, "Omid")
        await("two players") { c.state?.players?.takeIf { it.size == 2 } }
        c.send(Command.Start)
        val playing = await("a playing round") { c.state?.round as? ViewRound.Playing }
        // Starting a round gives the state an audio URL, a .wav file on this server.
        assertTrue(c.state!!.audioUrl!!.endsWith(".wav"))
        c.send(Command.Reveal)
        val revealed = await("the reveal") { c.state?.round as? ViewRound.Revealed }
        // Reveal answers the round in play, so the active player does not change.
        assertEquals(playing.activePlayerId, revealed.activePlayerId)
        // Round 2 starts by itself after the reveal, without another command.
        await("the next round") { (c.state?.round as? ViewRound.Playing)?.takeIf { it.number == 2 } }

        // Ends the room through a second backend with the saved host token, as another device
        // could; the controller learns of it only from the socket.
        assertEquals(ApiResult.Ok(Unit), runBlocking { StubServer.backend().endRoom(room.code, prefs.savedRoom!!.hostToken) })
        assertEquals("closedByHost", await("the ending") { c.ui.value.ended })
        assertNull(c.ui.value.room)
        assertNull(prefs.savedRoom)
    }

    /**
     * The stale token is replaced before the first room; with a guest limit of 2, the third start
     * shows the claim page instead of a room.
     */
    @Test fun aStaleGuestIsReplacedAndPastTheLimitTheClaimIsShown() {
        val prefs = MemoryPrefs(guestToken = "stale")
        val c = started(prefs)
        repeat(2) {
            c.startGame()
            // Waits for the room with creating off, so the create call has fully finished before
            // the room is left.
            await("room ${it + 1}") { c.ui.value.room?.takeIf { _ -> !c.ui.value.creating } }
            c.exitRoom(end = true)
        }
        assertNotEquals("stale", prefs.guestToken)
        c.startGame()
        val over = await("the guest-over page") { c.ui.value.guestOver }
        // The claim link is the server URL, then /claim/, then the six-digit code.
        assertEquals("${StubServer.url}/claim/${over.code}", over.url)
        assertTrue(over.code!!.matches(Regex("\\d{6}")))
        assertNull(c.ui.value.room)
    }

    @Test fun refusedSavedRoomsAreLeft() {
        val backend = StubServer.backend()
        // Creates the room directly over HTTP, so only the test knows its host token.
        val made = (runBlocking { backend.createRoom(CreateRoomRequest()) } as ApiResult.Ok).value
        val wrongToken = MemoryPrefs(savedRoom = SavedRoom(made.roomCode, "nope", made.joinUrl))
        val c = started(wrongToken)
        // A saved room with the wrong host token is refused on start, shown as a roomGone notice
        // and removed from prefs.
        assertEquals("roomGone", await("the notice") { c.ui.value.notice }.code)
        assertNull(wrongToken.savedRoom)

        // Ends the room and saves it with its right token; resuming now shows the closedByHost
        // ending instead of a notice.
        runBlocking { backend.endRoom(made.roomCode, made.hostToken) }
        val ended = MemoryPrefs(savedRoom = SavedRoom(made.roomCode, made.hostToken, made.joinUrl))
        val e = started(ended)
        assertEquals("closedByHost", await("the ending") { e.ui.value.ended })
    }
}
