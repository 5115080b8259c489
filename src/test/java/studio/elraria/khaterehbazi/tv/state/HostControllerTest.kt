/*
 * Drives HostController against DemoBackend and against FakeBackend and FakeConnection, which are
 * scripted at the end of this file, and checks the AppUi it publishes. The controller runs on one
 * executor thread while the test thread blocks in await until ui matches a condition or the
 * timeout passes. Config answers become blockers, created rooms get guest tokens and a saved room,
 * room events move the connection state or end the room, and rejected commands become notices.
 * secondsLeft and HostController.blockerFor are pure, so they are checked directly.
 */
package studio.elraria.khaterehbazi.tv.state

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.AppConfig
import studio.elraria.khaterehbazi.tv.api.Backend
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.CommandResult
import studio.elraria.khaterehbazi.tv.api.CreateRoomRequest
import studio.elraria.khaterehbazi.tv.api.CreatedRoom
import studio.elraria.khaterehbazi.tv.api.DemoBackend
import studio.elraria.khaterehbazi.tv.api.GuestClaim
import studio.elraria.khaterehbazi.tv.api.GuestToken
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.Pause
import studio.elraria.khaterehbazi.tv.api.ResumedRoom
import studio.elraria.khaterehbazi.tv.api.RoomConnection
import studio.elraria.khaterehbazi.tv.api.RoomEvent
import studio.elraria.khaterehbazi.tv.api.RoundTimer
import studio.elraria.khaterehbazi.tv.api.SettingsPatch
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.prefs.MemoryPrefs
import studio.elraria.khaterehbazi.tv.prefs.SavedRoom

class HostControllerTest {
    // One thread, like the app's main dispatcher.
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the controller's other
     * coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + main)
    /**
     * JUnit builds a new instance per test, so each test starts with empty MemoryPrefs; within a
     * test, every controller shares it, which is how a second controller finds the first one's
     * saved room.
     */
    private val prefs = MemoryPrefs()

    /**
     * Cancels the scope first, then closes the executor so its thread ends with the test.
     */
    @After fun tearDown() {
        scope.cancel()
        main.close()
    }

    /**
     * The 15 is the version checked against the config's minAppVersion: 16 gives UpdateRequired
     * and 15 passes, as blockersAndCreateErrors shows.
     */
    private fun controller(backend: Backend) = HostController(scope, prefs, 15, System::currentTimeMillis, backend)

    /**
     * ui.first(test) returns as soon as a value matches; withTimeoutOrNull turns a timeout into
     * null, and the elvis turns that into an AssertionError carrying the last UI value.
     * runBlocking blocks only the test thread, so the controller's thread keeps running.
     */
    private fun HostController.await(what: String, ms: Long = 20_000, test: (AppUi) -> Boolean): AppUi =
        runBlocking { withTimeoutOrNull(ms) { ui.first(test) } } ?: throw AssertionError("no $what: ${ui.value}")

    private val AppUi.state get() = room?.state

    @Test fun demoRoomPlaysAGameToItsWinnerAndIsResumedOnRelaunch() {
        val backend = DemoBackend(speed = 50)
        val c = controller(backend)
        c.start()
        // Config loading must finish with at least one deck before a game can start.
        assertTrue(c.await("config") { !it.loadingConfig }.config!!.decks.isNotEmpty())
        c.startGame()
        // The demo room fills its own seats; four players mark the lobby as ready.
        val lobby = c.await("four seats") { it.state?.players?.size == 4 }
        assertEquals(Connection.Live, lobby.room!!.connection)
        // Creating the room saves its code, host token and join link, which is what a later
        // start() resumes from.
        assertEquals(SavedRoom("K7QM", "demo-token", "https://game.example/K7QM"), prefs.savedRoom)

        c.send(Command.Kick("p4"))
        c.send(Command.UpdateSettings(SettingsPatch(calendar = "gregorian")))
        c.await("kick and settings") { it.state?.players?.size == 3 && it.state?.settings?.calendar == "gregorian" }
        c.send(Command.Override(cardTo = "discard"))
        // Override is sent while the room is still in the lobby, so it comes back as a wrongPhase
        // notice and not as a state change.
        assertEquals("wrongPhase", c.await("notice") { it.notice != null }.notice!!.code)

        // A paused game holds still until it is resumed.
        c.send(Command.Start)
        // Pause is sent right after Start, before the demo's first round can reveal.
        c.send(Command.PauseGame)
        val paused = c.await("pause") { it.state?.paused != null }.state!!
        // The 600 ms sleep gives a running demo time to move on; an unchanged screenKey proves the
        // paused room held still.
        Thread.sleep(600)
        assertEquals(screenKey(paused), screenKey(c.ui.value.state))
        c.send(Command.ResumeGame)
        // After the resume the first reveal belongs to round 1.
        val revealed = c.await("reveal") { it.state?.round is ViewRound.Revealed }.state!!
        assertEquals(1, revealed.round!!.number)

        // A whole game takes longer than one round, hence the 60 s limit.
        val done = c.await("winner", 60_000) { it.state?.phase == HostState.PHASE_FINISHED }.state!!
        val winners = done.result!!.winnerIds
        assertTrue(winners.isNotEmpty())
        // Only a targetReached ending promises that every winner holds at least targetCards cards.
        if (done.result!!.reason == "targetReached") {
            winners.forEach { assertTrue(done.timelines[it]!!.size >= done.settings.targetCards) }
        }
        // Play again deals from a full deck.
        c.send(Command.PlayAgain)
        // Back in the lobby the draw pile holds all 14 cards again.
        assertEquals(14, c.await("lobby again") { it.state?.phase == HostState.PHASE_LOBBY }.state!!.drawPileCount)

        // A second controller over the same backend and prefs resumes K7QM from the saved room
        // without creating a new one.
        c.dispose()
        val again = controller(backend)
        again.start()
        assertEquals("K7QM", again.await("resumed room") { it.state != null }.room!!.code)
        // Ending the room drops it from the UI and clears the saved room.
        again.exitRoom(end = true)
        assertNull(again.ui.value.room)
        assertNull(prefs.savedRoom)
    }

    /**
     * full = true seats 20 players, deals 9 cards to each timeline and sets the target to 10.
     */
    @Test fun demoVariantsDealTheirOwnDecks() {
        val full = controller(DemoBackend(full = true))
        full.start()
        full.await("config") { it.config != null }
        full.startGame()
        full.await("twenty seats") { it.state?.players?.size == 20 }
        full.send(Command.Start)
        val dealt = full.await("deal") { it.state?.phase == HostState.PHASE_IN_GAME }.state!!
        assertTrue(dealt.timelines.values.all { it.size == 9 })
        assertEquals(10, dealt.settings.targetCards)
        full.exitRoom(end = true)

        // With a sceneUrl the demo's config has a "scenes" deck flagged as video, the lobby picks
        // it, the audio URL is the sceneUrl itself, and revealed cards are movies or series.
        val scenes = controller(DemoBackend(speed = 50, sceneUrl = "rawresource:///7"))
        scenes.start()
        assertTrue(scenes.await("config") { it.config != null }.config!!.deck("scenes")!!.video)
        scenes.startGame()
        val lobby = scenes.await("seats") { it.state?.players?.size == 4 }.state!!
        assertEquals("scenes", lobby.settings.deck)
        assertEquals("rawresource:///7", lobby.audioUrl)
        scenes.send(Command.Start)
        val round = scenes.await("reveal") { it.state?.round is ViewRound.Revealed }.state!!.round as ViewRound.Revealed
        assertTrue(round.card.category in setOf("movie", "series"))
        scenes.exitRoom(end = true)
    }

    /**
     * Creation is scripted to refuse "stale" as an invalid guest token and any other token as over
     * the guest limit.
     */
    @Test fun guestTokensAreRetriedOnceAndTheLimitShowsTheClaim() {
        val b = FakeBackend()
        prefs.guestToken = "stale"
        b.guests += ApiResult.Ok(GuestToken("g1"))
        b.create = { token ->
            ApiResult.Failed(403, "notAllowed", if (token == "stale") "guestTokenInvalid" else "guestLimitReached")
        }
        val c = controller(b)
        c.startGame()
        // Trace: create with "stale" is refused, one createGuest call gives g1, which is saved,
        // the retry with g1 hits the limit, and the claim from guestClaim is shown with creating
        // switched off.
        val over = c.await("guest over") { it.guestOver != null }
        assertEquals(GuestOver("https://kb.example/claim/123456", "123456"), over.guestOver)
        assertFalse(over.creating)
        assertEquals(listOf("stale", "g1"), b.tokens)
        assertEquals("g1", prefs.guestToken)
        c.dismissGuestOver()
        assertNull(c.ui.value.guestOver)

        // Guests off: nothing is sent, and no guest is asked for again.
        prefs.guestToken = null
        // The queue's guestsOff answer is taken by the first start; the second start does not call
        // createGuest, or the count would be 3, and both rooms are created with a null token.
        b.guests += ApiResult.Failed(403, "notAllowed", "guestsOff")
        b.create = { ApiResult.Ok(CreatedRoom("R1", "t1", "https://kb.example/R1")) }
        repeat(2) {
            c.startGame()
            c.await("room") { it.room != null }
            c.exitRoom(end = false)
        }
        assertEquals(listOf("stale", "g1", null, null), b.tokens)
        assertEquals(2, b.guestCalls)
    }

    /**
     * start() and startGame() run again on the same controller for each scripted answer.
     */
    @Test fun blockersAndCreateErrors() {
        val b = FakeBackend()
        val c = controller(b)
        fun startWith(config: ApiResult<AppConfig>): Blocker? {
            b.config = config
            c.start()
            return c.await("config answer") { !it.loadingConfig }.blocker
        }
        // Unreachable config maps to Unreachable, a 401 to NotAuthorised, and a minAppVersion
        // above 15 to UpdateRequired; 15 itself gives no blocker.
        assertEquals(Blocker.Unreachable, startWith(ApiResult.Unreachable(java.io.IOException())))
        assertEquals(Blocker.NotAuthorised, startWith(ApiResult.Failed(401, "")))
        assertEquals(Blocker.UpdateRequired, startWith(ApiResult.Ok(AppConfig(minAppVersion = 16))))
        assertNull(startWith(ApiResult.Ok(AppConfig(minAppVersion = 15))))

        fun createWith(result: ApiResult<CreatedRoom>): AppUi {
            b.create = { result }
            c.startGame()
            return c.await("create answer") { !it.creating }
        }
        // A refused create shows its code as createError and blocks nothing; a network failure
        // shows "network"; a 403 badAppKey becomes the NotAuthorised blocker instead.
        createWith(ApiResult.Failed(429, "tooManyRooms")).let {
            assertEquals("tooManyRooms", it.createError)
            assertNull(it.blocker)
        }
        assertEquals("network", createWith(ApiResult.Unreachable(java.io.IOException())).createError)
        assertEquals(Blocker.NotAuthorised, createWith(ApiResult.Failed(403, "badAppKey")).blocker)
    }

    /**
     * open() creates a room and returns the connection FakeBackend made for it, so each call gets
     * a fresh connection to script.
     */
    @Test fun roomEventsDriveTheConnectionAndTheEnding() {
        val b = FakeBackend()
        val c = controller(b)
        fun open(): FakeConnection {
            c.startGame()
            c.await("room") { it.room != null }
            return b.connections.last()
        }
        val conn = open()
        // The room is Connecting until the first State event arrives.
        assertEquals(Connection.Connecting, c.ui.value.room!!.connection)
        conn.events.tryEmit(RoomEvent.State(HostState("R1", joinUrl = "")))
        // The frame's joinUrl is empty, so the link from CreatedRoom is kept.
        assertEquals("https://kb.example/R1", c.await("live") { it.room?.connection == Connection.Live }.room!!.joinUrl)
        conn.events.tryEmit(RoomEvent.Disconnected)
        c.await("reconnecting") { it.room?.connection == Connection.Reconnecting }
        // The rejection is returned even while Reconnecting; the command is still sent and
        // recorded once, and its code shows as the notice.
        conn.result = CommandResult.Rejected("paused")
        c.send(Command.SkipTurn)
        assertEquals("paused", c.await("notice") { it.notice != null }.notice!!.code)
        assertEquals(listOf<Command>(Command.SkipTurn), conn.sent)
        // RoomEnded("timeout") shows as the "sessionEnded" ending, clears the saved room and
        // closes the connection.
        conn.events.tryEmit(RoomEvent.RoomEnded("timeout"))
        // Leaving the room and the ending (or the notice) are two updates; the checks wait for the second.
        assertEquals("sessionEnded", c.await("ended") { it.room == null && it.ended != null }.ended)
        assertNull(prefs.savedRoom)
        assertTrue(conn.closed)

        // roomNotFound with a "closedByHost" detail ends the room with that detail as the ending.
        open().events.tryEmit(RoomEvent.Refused("roomNotFound", "closedByHost"))
        assertEquals("closedByHost", c.await("ended by host") { it.room == null && it.ended != null }.ended)
        c.dismissEnded()
        // Without a detail, roomNotFound drops the room with a roomGone notice and no ending.
        open().events.tryEmit(RoomEvent.Refused("roomNotFound"))
        assertNull(c.await("gone") { it.notice?.code == "roomGone" }.room)
        // badAppKey drops the room and sets the NotAuthorised blocker.
        open().events.tryEmit(RoomEvent.Refused("badAppKey"))
        assertEquals(Blocker.NotAuthorised, c.await("key refused") { it.room == null }.blocker)
    }

    @Test fun aPausedTimerHoldsWhileLaterSnapshotsArrive() {
        // Trace: the timer's 50 000 less the pause's 10 000 leaves 40 000 ms, shown as 40 s.
        val paused = HostState("R1", round = ViewRound.Playing(1, "p1", 0L, RoundTimer(60, 50_000L)), paused = Pause(10_000L), serverTime = 10_000L)
        assertEquals(40, secondsLeft(paused, 0L, 0L))
        // A snapshot sent 5 s into the pause, read 3 s after it came.
        assertEquals(40, secondsLeft(paused.copy(serverTime = 15_000L), 0L, 3_000L))
    }

    /**
     * 401 always blocks as NotAuthorised, 403 blocks only when the code is blank or an app-key
     * code, badAppKey blocks at any status, and everything else, guestLimitReached at 403
     * included, counts as Unreachable.
     */
    @Test fun blockerFor() {
        assertEquals(Blocker.NotAuthorised, HostController.blockerFor("badAppKey", 500))
        assertEquals(Blocker.NotAuthorised, HostController.blockerFor("appApiDisabled", 403))
        assertEquals(Blocker.NotAuthorised, HostController.blockerFor("anything", 401))
        assertEquals(Blocker.NotAuthorised, HostController.blockerFor("", 403))
        assertEquals(Blocker.Unreachable, HostController.blockerFor("guestLimitReached", 403))
        assertEquals(Blocker.Unreachable, HostController.blockerFor("", 500))
    }

    private class FakeConnection : RoomConnection {
        /**
         * replay = 1 keeps the last tryEmit until the controller collects, since the test can emit
         * before the controller has subscribed.
         */
        override val events = MutableSharedFlow<RoomEvent>(replay = 1)
        var result: CommandResult = CommandResult.Ok
        val sent = mutableListOf<Command>()
        var closed = false
        /**
         * Every command gets the preset result, and the command is recorded either way.
         */
        override suspend fun command(command: Command): CommandResult = result.also { sent += command }
        override fun close() { closed = true }
    }

    private class FakeBackend : Backend {
        override val baseUrl = "https://kb.example"
        override val headers = emptyMap<String, String>()
        var config: ApiResult<AppConfig> = ApiResult.Ok(AppConfig())
        /**
         * Queued guest answers come first; once the queue is empty, each call answers guestsOff,
         * and guestCalls counts every call.
         */
        val guests = ArrayDeque<ApiResult<GuestToken>>()
        var guestCalls = 0
        var create: (String?) -> ApiResult<CreatedRoom> = { ApiResult.Ok(CreatedRoom("R1", "t1", "https://kb.example/R1")) }
        val tokens = mutableListOf<String?>()
        val connections = mutableListOf<FakeConnection>()

        override suspend fun config() = config
        override suspend fun createGuest(): ApiResult<GuestToken> =
            (guests.removeFirstOrNull() ?: ApiResult.Failed(403, "notAllowed", "guestsOff")).also { guestCalls++ }
        /**
         * The one-argument overload calls create(null) and records no token.
         */
        override suspend fun createRoom(request: CreateRoomRequest) = create(null)
        override suspend fun createRoom(request: CreateRoomRequest, guestToken: String?): ApiResult<CreatedRoom> {
            // Every room the controller creates must ask for setup.
            assertEquals(true, request.setup)
            tokens += guestToken
            return create(guestToken)
        }
        override suspend fun guestClaim(guestToken: String) =
            ApiResult.Ok(GuestClaim("123456", "https://kb.example/claim/123456"))
        /**
         * Fails the test if reached; the tests here only call start() before any room is saved.
         */
        override suspend fun resume(roomCode: String, hostToken: String): ApiResult<ResumedRoom> = error("unused")
        override suspend fun endRoom(roomCode: String, hostToken: String) = ApiResult.Ok(Unit)
        /**
         * Each connection is kept so a test can script the newest one.
         */
        override fun connect(roomCode: String, hostToken: String) = FakeConnection().also { connections += it }
    }
}
