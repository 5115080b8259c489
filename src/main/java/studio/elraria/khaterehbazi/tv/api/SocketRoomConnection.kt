package studio.elraria.khaterehbazi.tv.api

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.OkHttpClient
import org.json.JSONObject
import studio.elraria.khaterehbazi.tv.telemetry.Report

/**
 * [RoomConnection] over the server's Socket.IO v1 namespace
 * (`/app/v1`) via the socket.io-client-java library, using the
 * websocket transport with polling as fallback.
 *
 *  - a `disconnect` is emitted as [RoomEvent.Disconnected];
 *  - a `disconnect` reason of `io server disconnect` means the server
 *    dropped the socket, so we re-`connect()` manually after a delay
 *    unless the connection was closed;
 *  - a failed `connect_error` is surfaced as [RoomEvent.TransportError]
 *    (refusals as [RoomEvent.Refused], which close the socket) and the
 *    library's own backoff keeps retrying.
 *
 * `state` frames that fail the data contract are reported
 * (`Report.nonFatal`) and skipped — the socket stays up.
 */
internal class SocketRoomConnection(
    baseUrl: String,
    headers: Map<String, String>,
    roomCode: String,
    hostToken: String,
    client: OkHttpClient,
) : RoomConnection {

    private val socket: Socket

    // Replays the latest event; drops the oldest when the buffer is full so
    // a slow collector never blocks the socket's callback thread.
    private val flow = MutableSharedFlow<RoomEvent>(
        replay = 1,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val events: Flow<RoomEvent> get() = flow

    // Set on close(), roomEnded or a refusal; gates every self-scheduled
    // re-connect so a dead session stays dead.
    @Volatile
    private var closed = false

    // Manual re-attempt timer for the "io server disconnect" case.
    private val retry = Handler(Looper.getMainLooper())

    init {
        val opts = IO.Options.builder()
            .setTransports(arrayOf("websocket", "polling"))
            .setExtraHeaders(headers.mapValues { (_, v) -> listOf(v) })
            .setAuth(mapOf("roomCode" to roomCode, "hostToken" to hostToken))
            .setReconnection(true)
            .setReconnectionDelay(1_000)
            .setReconnectionDelayMax(10_000)
            .build()
        opts.callFactory = client          // one OkHttpClient for
        opts.webSocketFactory = client     // both transports
        // Trimming the trailing slash keeps a base URL ending in "/" from producing "//app/v1".
        socket = IO.socket("${baseUrl.trimEnd('/')}/app/v1", opts)

        socket.on("state") { args ->
            val raw = args.parse() ?: return@on
            val state = try {
                parseStateElement(raw)
            } catch (e: IllegalArgumentException) {
                Report.nonFatal("socket_state", e)
                return@on
            }
            flow.tryEmit(RoomEvent.State(state))
        }
        socket.on("roomEnded") { args ->
            closed = true
            // A missing payload or an empty reason falls back to "sessionEnded".
            val reason = (args.firstOrNull() as? JSONObject)?.optString("reason").orEmpty()
            flow.tryEmit(RoomEvent.RoomEnded(reason.ifEmpty { "sessionEnded" }))
        }
        socket.on(Socket.EVENT_CONNECT) {
            Log.d(TAG, "connected")
        }
        socket.on(Socket.EVENT_DISCONNECT) { args ->
            val reason = args.firstOrNull()?.toString()
            Log.d(TAG, "disconnected: $reason")
            // Emitted for every disconnect, including the transient ones the library reconnects
            // from itself.
            flow.tryEmit(RoomEvent.Disconnected)
            // Server dropped us; nudge a fresh connect.
            if (reason == "io server disconnect" && !closed) {
                // Runs on the main looper, off the socket thread; closed is volatile so a close()
                // from either side is seen here.
                retry.postDelayed({
                    if (!closed) socket.connect()
                }, SERVER_DISCONNECT_RETRY_MS)
            }
        }
        socket.io().on("reconnect_attempt") { args ->
            Log.d(TAG, "reconnect attempt ${args.firstOrNull()}")
        }
        socket.io().on("reconnect_error") { args ->
            Log.d(TAG, "reconnect error ${args.firstOrNull()}")
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val err = args.firstOrNull()
            val message = when (err) {
                is JSONObject -> err.optString("message")
                is Throwable -> err.message
                else -> err?.toString()
            }
            Log.d(TAG, "connect_error: $message")
            if (message in REFUSALS) {
                // App-level refusal: terminal — close, don't retry, and
                // carry the server-ended payload (if any).
                closed = true
                val ended = (err as? JSONObject)?.optJSONObject("data")?.optJSONObject("ended")
                // Null when the refusal carries no ended object; an empty reason becomes
                // "sessionEnded".
                val reason = ended?.optString("reason")?.ifEmpty { "sessionEnded" }
                // A null message is never in REFUSALS, so the non-null assertion cannot throw
                // here.
                flow.tryEmit(RoomEvent.Refused(message!!, reason))
                socket.close()
            } else {
                // Transient: surface it; the library keeps retrying.
                flow.tryEmit(RoomEvent.TransportError(message))
            }
        }

        // Connect only after every handler is registered, so no early event is missed.
        socket.connect()
    }

    /** First args element parsed as JSON; malformed frame -> null (reported). */
    fun Array<out Any>.parse(): JsonElement? =
        try {
            // A JSONObject's toString() is its JSON text; malformed text throws a
            // SerializationException, which is an IllegalArgumentException and so is caught here.
            firstOrNull()?.let { Json.parseToJsonElement(it.toString()) }
        } catch (e: IllegalArgumentException) {
            Report.nonFatal("socket_parse", e)
            null
        }

    override suspend fun command(command: Command): CommandResult {
        val args = JSONObject(command.toJson().toString())
        // withTimeoutOrNull so a lost ack is a structured null -> Rejected
        // ("timeout") — no silent hang. The ack value flows back through
        // the callback.
        val result = withTimeoutOrNull<CommandResult>(ACK_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont ->
                socket.emit("command", arrayOf<Any>(args), Ack { v ->
                    if (cont.isActive) cont.resume(parseAck(v.parse() ?: JsonNull))
                })
            }
        }
        // The block only yields null on timeout, since a resumed ack is always a CommandResult.
        return result ?: CommandResult.Rejected("timeout")
    }

    override fun close() {
        closed = true
        // Drops a queued re-connect; the closed flag would also skip it.
        retry.removeCallbacksAndMessages(null)
        // With every listener removed, the disconnect caused by close() emits no event and
        // schedules nothing.
        socket.off()
        socket.close()
    }

    private companion object {
        const val TAG = "KbSocket"
        const val ACK_TIMEOUT_MS = 8_000L
        const val SERVER_DISCONNECT_RETRY_MS = 2_000L

        /** /app/ connect_error refusals -> terminal, don't retry. */
        val REFUSALS = setOf("badAppKey", "appApiDisabled", "roomNotFound", "badToken")
    }
}
