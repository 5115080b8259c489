/*
 * Serializable error payload; fields absent from decoded input default to an empty code and a null
 * message and detail.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorInfo(val code: String = "", val message: String? = null, val detail: String? = null)
