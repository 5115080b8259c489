/*
 * Serializable value pairing a code with a URL; both are required, non-null strings.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class GuestClaim(val code: String, val url: String)
