/*
 * Describes which game settings may be chosen: default values, allowed ranges and option lists,
 * serialized with kotlinx.serialization.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are missing; decisionSec alone
 * starts as an empty list.
 */
@Serializable
data class SettingsSpec(
    val defaults: GameSettings = GameSettings(),
    val targetCards: SettingRange = SettingRange(2),
    val maxPlayers: SettingRange = SettingRange(2, 20),
    val roundTimerSec: List<Int> = listOf(0, 30, 45, 60, 90),
    val calendar: List<String> = listOf("shamsi", "gregorian"),
    val digits: List<String> = listOf("fa", "latn"),
    val decisionSec: List<Int> = emptyList(),
)
