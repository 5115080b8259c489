/*
 * Describes a serializable settings change in which each field may be set or left out.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so SettingsPatch() builds a patch with no field set.
 */
@Serializable
data class SettingsPatch(
    val deck: String? = null,
    val targetCards: Int? = null,
    val calendar: String? = null,
    val maxPlayers: Int? = null,
    val roundTimerSec: Int? = null,
    val digits: String? = null,
)
