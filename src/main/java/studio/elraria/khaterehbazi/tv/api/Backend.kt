package studio.elraria.khaterehbazi.tv.api

/**
 * The host ⇄ backend seam: REST calls plus [connect] for the host's room socket.
 */
interface Backend {
    val baseUrl: String
    val headers: Map<String, String>
    fun absolute(url: String): String = resolveUrl(baseUrl, url)

    suspend fun config(): ApiResult<AppConfig>
    suspend fun createRoom(request: CreateRoomRequest): ApiResult<CreatedRoom>
    suspend fun resume(roomCode: String, hostToken: String): ApiResult<ResumedRoom>
    suspend fun endRoom(roomCode: String, hostToken: String): ApiResult<Unit>

    /** Guest token issue. Default: refused with `guestsOff`. */
    suspend fun createGuest(): ApiResult<GuestToken> = ApiResult.Failed(403, "notAllowed", "guestsOff")

    /** Guest-aware room create; by default the guest token is ignored and [createRoom] is used directly. */
    suspend fun createRoom(request: CreateRoomRequest, guestToken: String?): ApiResult<CreatedRoom> = createRoom(request)

    /** Claim for a guest token. Default: refused with `guestTokenInvalid`. */
    suspend fun guestClaim(guestToken: String): ApiResult<GuestClaim> =
        ApiResult.Failed(403, "notAllowed", "guestTokenInvalid")

    fun connect(roomCode: String, hostToken: String): RoomConnection

    /** The default reports nothing to update to. */
    suspend fun update(): ApiResult<AppUpdateInfo> = ApiResult.Ok(AppUpdateInfo())
}
