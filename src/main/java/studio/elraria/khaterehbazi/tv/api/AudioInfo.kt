/*
 * Serializable audio settings whose absent fields take the defaults below.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Only clipSeconds is nullable; it defaults to 90.
 */
@Serializable
data class AudioInfo(val mode: String = "clip", val clipSeconds: Int? = 90, val applePreviews: Boolean = false)
