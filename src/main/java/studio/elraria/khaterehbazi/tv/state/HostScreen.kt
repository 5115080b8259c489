/*
 * Closed set of host screens, so exhaustive when checks cover every case; Round adds a stopping
 * flag, and Reveal accepts only revealed rounds.
 */
package studio.elraria.khaterehbazi.tv.state

import studio.elraria.khaterehbazi.tv.api.ViewRound

sealed interface HostScreen {
    data object Setup : HostScreen
    data object Lobby : HostScreen

    data class Round(val round: ViewRound, val stopping: Boolean) : HostScreen

    data class Reveal(val round: ViewRound.Revealed) : HostScreen
    data object Scoreboard : HostScreen
    data object Winner : HostScreen
    data object Other : HostScreen
}
