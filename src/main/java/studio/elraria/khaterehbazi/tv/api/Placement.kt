/*
 * Serializable record of a slot number and whether that placement was correct.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class Placement(
    val slot: Int,
    val correct: Boolean,
)
