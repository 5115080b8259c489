@file:JvmName("HostControllerKt")

package studio.elraria.khaterehbazi.tv.state

import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.ViewRound

/** The round's number, or 0 when there is no round. */
val HostState.roundNumber: Int get() = round?.number ?: 0

/** The round if it is playing, otherwise null. */
val HostState.playingRound: ViewRound.Playing?
    get() = round as? ViewRound.Playing
