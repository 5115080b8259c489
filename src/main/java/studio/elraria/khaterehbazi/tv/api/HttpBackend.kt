/*
 * Sends the app's HTTP API calls through OkHttp. Each public request method supplies a path, an
 * optional bearer or guest token and an optional body to one private helper, which runs the
 * request on the IO dispatcher. That helper maps the outcome into three results: a 2xx body
 * decoded with the given serializer (or Unit when none is given) becomes Ok, any other status
 * becomes Failed with fields read from a JSON error body, and I/O or parse errors become
 * Unreachable. The fixed headers are built once and sent on every request, and room connections
 * come from a factory that receives this instance.
 */
package studio.elraria.khaterehbazi.tv.api

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import studio.elraria.khaterehbazi.tv.telemetry.Report

/**
 * The default socketFactory builds a SocketRoomConnection from this instance's trimmed baseUrl,
 * headers and client; passing another factory changes what connect returns.
 */
class HttpBackend(
    baseUrl: String,
    private val appKey: String,
    private val appVersion: Int,
    val client: OkHttpClient,
    private val socketFactory: (HttpBackend, String, String) -> RoomConnection = { b, code, token ->
        SocketRoomConnection(b.baseUrl, b.headers, code, token, b.client)
    },
) : Backend {
    // Trimming lets every path start with a slash: a base ending in "/" plus "/app/v1/config"
    // gives one slash between them, not two.
    override val baseUrl: String = baseUrl.trimEnd('/')
    // X-App-Key is left out when appKey is empty, but X-App-Version is always sent.
    override val headers: Map<String, String> = buildMap {
        if (appKey.isNotEmpty()) put("X-App-Key", appKey)
        put("X-App-Version", appVersion.toString())
    }

    override suspend fun config(): ApiResult<AppConfig> = get("/app/v1/config", AppConfig.serializer())

    override suspend fun createRoom(request: CreateRoomRequest): ApiResult<CreatedRoom> =
        createRoom(request, null)

    // A null or empty guestToken sends the request with no guest header.
    override suspend fun createRoom(request: CreateRoomRequest, guestToken: String?): ApiResult<CreatedRoom> =
        call(
            "/app/v1/rooms",
            CreatedRoom.serializer(),
            method = "POST",
            body = ApiJson.encodeToString(CreateRoomRequest.serializer(), request).toRequestBody(JSON),
            extra = guestHeaders(guestToken),
        )

    // A POST with an empty JSON body.
    override suspend fun createGuest(): ApiResult<GuestToken> =
        call("/app/v1/guest", GuestToken.serializer(), method = "POST", body = EMPTY)

    override suspend fun guestClaim(guestToken: String): ApiResult<GuestClaim> =
        call(
            "/app/v1/guest/claim", GuestClaim.serializer(),
            method = "POST", body = EMPTY, extra = guestHeaders(guestToken),
        )

    // The guest token is only sent when there is one.
    private fun guestHeaders(token: String?): Map<String, String> =
        if (token.isNullOrEmpty()) emptyMap() else mapOf("X-Guest-Token" to token)

    // A GET that carries the host token as a bearer token; the room code is URL-encoded first.
    override suspend fun resume(roomCode: String, hostToken: String): ApiResult<ResumedRoom> =
        call("/app/v1/rooms/${code(roomCode)}", ResumedRoom.serializer(), token = hostToken)

    // With a null serializer the helper returns Ok(Unit) for any 2xx status and ignores the body.
    override suspend fun endRoom(roomCode: String, hostToken: String): ApiResult<Unit> =
        call("/app/v1/rooms/${code(roomCode)}", null, token = hostToken, method = "DELETE")

    override suspend fun update(): ApiResult<AppUpdateInfo> = get("/app/v1/update", AppUpdateInfo.serializer())

    override fun connect(roomCode: String, hostToken: String): RoomConnection =
        socketFactory(this, roomCode, hostToken)

    private suspend fun <T> get(path: String, serializer: KSerializer<T>) = call(path, serializer)

    private suspend fun <T> call(
        path: String,
        serializer: KSerializer<T>?,
        token: String? = null,
        method: String = "GET",
        body: RequestBody? = null,
        extra: Map<String, String> = emptyMap(),
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        // Headers are applied in order: fixed, then extra, then Authorization. OkHttp's header()
        // replaces an earlier value with the same name, so a later header of that name wins.
        val request = Request.Builder()
            .url(baseUrl + path)
            .apply { for ((k, v) in headers) header(k, v) }
            .apply { for ((k, v) in extra) header(k, v) }
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, body)
            .build()
        try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (resp.isSuccessful) {
                    // A 2xx body that looks like JSON but fails to parse is
                    // reported before the failure is passed on.
                    @Suppress("UNCHECKED_CAST")
                    ApiResult.Ok(
                        if (serializer == null) Unit as T
                        else try {
                            ApiJson.decodeFromString(serializer, text)
                        } catch (e: IllegalArgumentException) {
                            if (text.trimStart().let { it.startsWith("{") || it.startsWith("[") })
                                Report.nonFatal("http_parse", e)
                            // SerializationException is an IllegalArgumentException, so this
                            // rethrow is caught below and the 2xx call ends as Unreachable rather
                            // than Ok.
                            throw e
                        },
                    )
                } else {
                    // Error responses are not reported.
                    val err = errorInfo(text)
                    // If the error body has no readable error info, code becomes "" and detail
                    // becomes null.
                    ApiResult.Failed(resp.code, err?.code ?: "", err?.detail)
                }
            }
        } catch (e: IOException) {
            ApiResult.Unreachable(e)
        } catch (e: SerializationException) {
            ApiResult.Unreachable(e)
        } catch (e: IllegalArgumentException) {
            ApiResult.Unreachable(e)
        }
    }

    // Returns null for a body that is not JSON or does not match ErrorBody.
    private fun errorInfo(text: String): ErrorInfo? =
        try {
            ApiJson.decodeFromString(ErrorBody.serializer(), text).error
        } catch (e: IllegalArgumentException) {
            null
        }

    // Uses form encoding, so "AB C" becomes "AB+C".
    private fun code(roomCode: String): String = URLEncoder.encode(roomCode, "UTF-8")

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        // A single "{}" body shared by createGuest and guestClaim.
        val EMPTY = "{}".toRequestBody(JSON)
    }
}
