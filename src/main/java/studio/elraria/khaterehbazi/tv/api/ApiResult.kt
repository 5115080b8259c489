package studio.elraria.khaterehbazi.tv.api

/**
 * Outcome of one backend call: a decoded value, an error answer from the server (HTTP status, the
 * error envelope's code and detail), or no usable answer at all.
 */
sealed interface ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>
    data class Failed(val status: Int, val code: String, val detail: String? = null) : ApiResult<Nothing>
    data class Unreachable(val cause: Throwable) : ApiResult<Nothing>
}
