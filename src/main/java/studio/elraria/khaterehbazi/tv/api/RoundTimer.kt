/*
 * Holds a serializable round timer: its length in seconds and its endsAt value.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable data class RoundTimer(val totalSec: Int, val endsAt: Long)
