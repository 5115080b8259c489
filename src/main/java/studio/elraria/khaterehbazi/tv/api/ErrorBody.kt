package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Error response body.
 */
@Serializable
data class ErrorBody(
  val ok: Boolean = false,
  val error: ErrorInfo? = null,
)
