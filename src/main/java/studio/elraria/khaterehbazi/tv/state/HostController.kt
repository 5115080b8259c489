package studio.elraria.khaterehbazi.tv.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.Backend
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.CommandResult
import studio.elraria.khaterehbazi.tv.api.CreateRoomRequest
import studio.elraria.khaterehbazi.tv.api.RoomConnection
import studio.elraria.khaterehbazi.tv.api.RoomEvent
import studio.elraria.khaterehbazi.tv.prefs.Prefs
import studio.elraria.khaterehbazi.tv.prefs.SavedRoom
import studio.elraria.khaterehbazi.tv.telemetry.Analytics
import studio.elraria.khaterehbazi.tv.telemetry.Events

/**
 * Holds at most one room connection at a time and publishes all screen state through ui.
 */
class HostController(
    private val scope: CoroutineScope,
    private val prefs: Prefs,
    private val appVersion: Int,
    private val clock: () -> Long,
    private var backend: Backend,
    private val analytics: Analytics = Analytics.None,
) {
    private val _ui = MutableStateFlow(AppUi())
    val ui: StateFlow<AppUi> = _ui.asStateFlow()

    /** The backend currently in use; replaced by [switchBackend]. */
    val currentBackend: Backend get() = backend

    /**
     * connection and listenJob are set together in open and cleared together in closeConnection.
     */
    private var connection: RoomConnection? = null
    private var listenJob: Job? = null

    /** Set once the backend reports guests as off; no further guests are minted after that. */
    private var guestsOff = false

    /**
     * Starts at 0, so the first notice gets id 1.
     */
    private var noticeId = 0L

    /** Fetch config to decide whether this build can start play at all. */
    fun start() {
        _ui.update { it.copy(loadingConfig = true, blocker = null) }
        scope.launch {
            when (val result = backend.config()) {
                is ApiResult.Ok -> {
                    // Equal versions pass. For example, minAppVersion 12 blocks a build at 11 but
                    // not one at 12.
                    val gate = result.value.minAppVersion > appVersion
                    _ui.update { it.copy(loadingConfig = false, config = result.value, blocker = if (gate) Blocker.UpdateRequired else null) }
                    // Only resume a room once we know this build is still allowed to play.
                    if (!gate) prefs.savedRoom?.let(::open)
                }
                is ApiResult.Failed -> {
                    _ui.update { it.copy(loadingConfig = false, blocker = blockerFor(result.code, result.status)) }
                }
                is ApiResult.Unreachable ->
                    _ui.update { it.copy(loadingConfig = false, blocker = Blocker.Unreachable) }
            }
        }
    }

    /**
     * Drops everything tied to the old backend — the connection, the saved room and the UI
     * state — and re-fetches config from the new one.
     */
    fun switchBackend(next: Backend) {
        // The order matters here. The old connection closes on the old backend, and the saved room
        // is cleared so start() cannot resume it against the new one.
        closeConnection()
        prefs.savedRoom = null
        backend = next
        // This resets every UI field, including blockers, notices and guest-over.
        _ui.value = AppUi()
        start()
    }

    fun startGame() {
        // Ignore further taps while a room is already being created.
        if (_ui.value.creating) return
        _ui.update { it.copy(creating = true, createError = null, ended = null) }
        scope.launch {
            val request = CreateRoomRequest(setup = true)
            // The token can be null when guests are off or minting failed, and createRoom is still
            // called with it.
            var token = prefs.guestToken ?: newGuest()
            var result = backend.createRoom(request, token)
            // The stored guest token was rejected: forget it, mint a new guest and try once more.
            if (result is ApiResult.Failed && result.detail == "guestTokenInvalid") {
                // Cleared before minting so a failed mint does not leave the rejected token
                // stored. There is only one retry.
                prefs.guestToken = null
                token = newGuest()
                result = backend.createRoom(request, token)
            }
            // Guest limit reached: show the guest-over screen instead of an error.
            if (result is ApiResult.Failed && result.detail == "guestLimitReached") {
                // creating is cleared before the claim call suspends, so the lobby is no longer in
                // its creating state while the guest-over screen loads.
                _ui.update { it.copy(creating = false) }
                showGuestOver(token)
                return@launch
            }
            // Nothing is recorded when createFailure returns null.
            Events.createFailure(result)?.let { analytics.capture(Events.ROOM_CREATE_FAILED, mapOf("reason" to it)) }
            when (result) {
                is ApiResult.Ok -> {
                    // Stored before opening, so a later start() resumes this room.
                    val saved = SavedRoom(result.value.roomCode, result.value.hostToken, result.value.joinUrl)
                    prefs.savedRoom = saved
                    _ui.update { it.copy(creating = false) }
                    analytics.capture(Events.ROOM_CREATED, mapOf())
                    open(saved)
                }
                is ApiResult.Failed -> {
                    val blocker = blockerFor(result.code, result.status)
                    // An empty code becomes "unknown", so createError is never empty after a
                    // failure.
                    val code = result.code.ifEmpty { "unknown" }
                    // Stays on the lobby and shows the failure there; only NotAuthorised is raised as a blocker.
                    _ui.update {
                        it.copy(
                            creating = false,
                            createError = code,
                            blocker = blocker.takeIf { b -> b == Blocker.NotAuthorised },
                        )
                    }
                }
                is ApiResult.Unreachable ->
                    _ui.update { it.copy(creating = false, createError = "network") }
            }
        }
    }

    fun clearCreateError() = _ui.update { it.copy(createError = null) }

    /** Mint a guest session and store its token. */
    private suspend fun newGuest(): String? {
        // Once guests are off, no request is made and callers get null.
        if (guestsOff) return null
        return when (val result = backend.createGuest()) {
            is ApiResult.Ok -> {
                prefs.guestToken = result.value.guestToken
                result.value.guestToken
            }
            is ApiResult.Failed -> {
                if (result.detail == "guestsOff") guestsOff = true
                null
            }
            is ApiResult.Unreachable -> null
        }
    }

    /**
     * Shows the guest-over screen with the claim URL and code from the backend. Without a token,
     * or when the claim call fails, it falls back to the plain sign-up link.
     */
    private suspend fun showGuestOver(token: String?) {
        // A null token skips the claim call and leads to the sign-up fallback.
        val claim = token?.let { backend.guestClaim(it) }
        _ui.update {
            it.copy(
                guestOver = when (claim) {
                    is ApiResult.Ok -> GuestOver(claim.value.url, claim.value.code)
                    else -> GuestOver(backend.absolute("/sign-up"), null)
                },
            )
        }
    }

    fun dismissGuestOver() {
        // Leaving the guest-over screen also ends the current room for everyone.
        if (_ui.value.room != null) exitRoom(end = true)
        _ui.update { it.copy(guestOver = null) }
    }

    private fun open(saved: SavedRoom) {
        // The previous collector and connection are torn down first, so old events cannot update
        // the new room.
        closeConnection()
        val conn = backend.connect(saved.roomCode, saved.hostToken)
        connection = conn
        _ui.update {
            it.copy(
                room = RoomUi(
                    code = saved.roomCode,
                    joinUrl = saved.joinUrl,
                ),
            )
        }
        listenJob = scope.launch { conn.events.collect(::onEvent) }
    }

    private fun onEvent(event: RoomEvent) {
        when (event) {
            is RoomEvent.State -> _ui.update { ui ->
                val room = ui.room ?: return@update ui
                ui.copy(
                    room = room.copy(
                        state = event.state,
                        connection = Connection.Live,
                        receivedAtMs = clock(),
                        // Keep the known join URL when the state carries none.
                        joinUrl = event.state.joinUrl.ifEmpty { room.joinUrl },
                    ),
                )
            }
            is RoomEvent.Disconnected, is RoomEvent.TransportError ->
                _ui.update { ui ->
                    val room = ui.room ?: return@update ui
                    ui.copy(
                        room = room.copy(
                            connection = if (room.state == null) {
                                Connection.Connecting
                            } else {
                                Connection.Reconnecting
                            },
                        ),
                    )
                }
            is RoomEvent.Refused -> when (event.code) {
                "badAppKey", "appApiDisabled" -> {
                    // Reconnecting cannot fix a refused key, so stop and block.
                    closeConnection()
                    _ui.update { it.copy(blocker = Blocker.NotAuthorised, room = null) }
                }
                "roomNotFound" ->
                    // Show the ended reason when one came with the refusal.
                    if (event.endedReason != null) gameEnded(event.endedReason)
                    else leaveRoom("roomGone")
                else ->
                    leaveRoom("roomGone")
            }
            // The server ended the room.
            is RoomEvent.RoomEnded -> gameEnded(event.reason)
        }
    }

    fun send(command: Command) {
        // Without a connection the command is dropped and nothing is recorded.
        val conn = connection ?: return
        val control = Events.control(command)
        analytics.capture(Events.CONTROL_REQUESTED, mapOf("control" to control))
        // pending is set for the duration of the call and cleared whatever the result.
        _ui.update { it.copy(room = it.room?.copy(pending = true)) }
        scope.launch {
            val result = conn.command(command)
            _ui.update { it.copy(room = it.room?.copy(pending = false)) }
            if (result is CommandResult.Rejected) {
                analytics.capture(
                    Events.CONTROL_REJECTED,
                    mapOf("control" to control, "rejection_code" to result.code),
                )
                if (result.code == "guestLimitReached") showGuestOver(prefs.guestToken)
                else notify(result.code)
            }
        }
    }

    /**
     * Leaves the current room; with [end] it also asks the backend to end the room for everyone.
     */
    fun exitRoom(end: Boolean) {
        // Read before leaveRoom clears it, because endRoom needs the code and host token.
        val saved = prefs.savedRoom
        analytics.capture(Events.ROOM_EXITED, mapOf("ended_for_all" to end))
        if (end && saved != null) {
            // The end request runs on its own and its result is ignored. Leaving does not wait for
            // it.
            scope.launch { backend.endRoom(saved.roomCode, saved.hostToken) }
        }
        leaveRoom(notice = null)
    }

    private fun leaveRoom(notice: String?) {
        closeConnection()
        // The saved room is gone too — otherwise the next launch would dutifully resume what we just threw away.
        prefs.savedRoom = null
        _ui.update { it.copy(room = null) }
        notice?.let { notify(it) }
    }

    /**
     * The room ended on the server. Leaves it without a notice and records why it ended.
     */
    private fun gameEnded(reason: String) {
        leaveRoom(notice = null)
        // Lives on AppUi, not RoomUi, so it survives `room` going null.
        // Any reason other than "closedByHost" is shown as "sessionEnded".
        _ui.update {
            // "closedByHost" is kept as is, and every other reason collapses to "sessionEnded".
            it.copy(ended = if (reason == "closedByHost") reason else "sessionEnded")
        }
    }

    fun dismissEnded() = _ui.update { it.copy(ended = null) }

    /** Each notice gets a fresh id, so [dismissNotice] only clears the one it was shown for. */
    fun notify(code: String) = _ui.update { it.copy(notice = Notice(code = code, id = ++noticeId)) }

    fun dismissNotice(id: Long) =
        _ui.update { if (it.notice?.id == id) it.copy(notice = null) else it }

    private fun closeConnection() {
        // The collector is cancelled before the connection is closed. Nulling both makes repeat
        // calls no-ops.
        listenJob?.cancel()
        listenJob = null
        connection?.close()
        connection = null
    }

    fun dispose() = closeConnection()

    companion object {
        /**
         * Maps a failed call's code and HTTP status to the blocker shown for it.
         */
        fun blockerFor(code: String, status: Int): Blocker = when {
            // Key refusals always block.
            code == "badAppKey" || code == "appApiDisabled" -> Blocker.NotAuthorised
            // A 401 blocks whatever the code.
            status == 401 -> Blocker.NotAuthorised
            // A 403 blocks only without a code. A 403 with a code, such as "guestLimitReached",
            // maps to Unreachable.
            status == 403 && code.isEmpty() -> Blocker.NotAuthorised
            else -> Blocker.Unreachable
        }
    }
}
