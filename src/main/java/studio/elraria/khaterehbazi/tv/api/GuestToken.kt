/*
 * Serializable wrapper for a single token string, serialized under the property name guestToken.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class GuestToken(val guestToken: String)
