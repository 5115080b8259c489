package studio.elraria.khaterehbazi.tv.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** A backend that runs a single room entirely on the device. */
class DemoBackend(
    private val speed: Long = 1,
    private val full: Boolean = false,
    private val audioUrl: String? = null,
    private val sceneUrl: String? = null,
) : Backend {

    override val baseUrl = "demo"
    override val headers = emptyMap<String, String>()

    private val decks = buildList {
        add(DeckInfo("cinema", "سینما و تلویزیون", "Cinema and Television", playable = 292, art = "deck-cinema"))
        add(DeckInfo("pop", "پاپ", "Pop", playable = 385, art = "deck-pop"))
        add(DeckInfo("party", "پارتی و رقص", "Party & dance", playable = 268, art = "deck-party"))
        add(DeckInfo("rap", "هیپ\u200cهاپ و رپ فارسی", "Persian hip-hop & rap", playable = 445, art = "deck-rap"))
        add(DeckInfo("trad", "موسیقی سنتی و محلی", "Traditional & folk", playable = 0, art = "deck-trad"))
        // The scenes deck is offered only when a scene was handed in.
        if (sceneUrl != null) add(DeckInfo("scenes", "صحنه\u200cهای فیلم و سریال", "Film & series scenes", playable = 483, art = "deck-scenes", video = true, leadInMs = 1500))
    }

    override fun absolute(url: String) = super.absolute(url)

    override suspend fun config() =
        ApiResult.Ok(
            AppConfig(
                decks = decks,
            ),
        )

    override suspend fun update() = super.update()
    override suspend fun createGuest() = super.createGuest()
    override suspend fun guestClaim(token: String) = super.guestClaim(token)

    override suspend fun resume(roomCode: String, hostToken: String): ApiResult<ResumedRoom> {
        // Resume ignores the code and token and only checks that a room exists.
        val r = room ?: return ApiResult.Failed(404, "roomNotFound")
        return ApiResult.Ok(ResumedRoom(roomCode, JOIN_URL, r.state))
    }

    override suspend fun endRoom(roomCode: String, hostToken: String): ApiResult<Unit> {
        // Ending succeeds even when no room exists, so repeated calls are harmless.
        room?.stop()
        room = null
        return ApiResult.Ok(Unit)
    }

    override suspend fun createRoom(req: CreateRoomRequest, hostToken: String) = super.createRoom(req, hostToken)

    override suspend fun createRoom(req: CreateRoomRequest): ApiResult<CreatedRoom> {
        val s = req.settings
        val settings = GameSettings(
            deck = s?.deck ?: if (sceneUrl != null) "scenes" else "cinema",
            targetCards = if (full) 10 else minOf(s?.targetCards ?: 3, 3),
            calendar = s?.calendar ?: "shamsi",
            maxPlayers = s?.maxPlayers ?: 20,
            roundTimerSec = if (sceneUrl != null) 55 else (s?.roundTimerSec ?: 30),
            digits = s?.digits ?: "fa",
        )
        room = DemoRoom(
            code = "K7QM",
            name = req.roomName,
            settings = settings,
            speed = speed,
            fullDeck = full,
            setup = req.setup == true,
            audioUrl = sceneUrl ?: audioUrl,
            video = sceneUrl != null,
        )
        return ApiResult.Ok(CreatedRoom("K7QM", "demo-token", joinUrl = JOIN_URL))
    }

    override fun connect(roomCode: String, hostToken: String): RoomConnection {
        val r = room
        if (r == null) {
            // Without a room the refusal is delivered on the event stream.
            return object : RoomConnection {
                /**
                 * The refusal is emitted before anyone collects, so a replay of one keeps it for
                 * the first collector, and tryEmit cannot fail with that buffer.
                 */
                override val events: Flow<RoomEvent> = MutableSharedFlow<RoomEvent>(replay = 1).also {
                    it.tryEmit(RoomEvent.Refused("roomNotFound"))
                }

                /**
                 * With no room, every command is rejected.
                 */
                override suspend fun command(command: Command) = CommandResult.Rejected("wrongPhase")

                override fun close() {}
            }
        }
        // The room is started on connect, not on creation.
        r.begin()
        return r
    }

    private var room: DemoRoom? = null

    private companion object {
        const val JOIN_URL = "https://game.example/K7QM"
    }
}
