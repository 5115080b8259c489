/*
 * Looks up the player at a grid index and hands Seat its fields, a leader flag from state.leaderId
 * and a more-than-nine flag, plus a kick callback bound to that player.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.PlayerSummary
import studio.elraria.khaterehbazi.tv.i18n.Digits

/** Renders the seat for each roster entry, with a kick action that sends
 *  [Command.Kick] for that player. */
class LobbyItemContent(private val items: List<PlayerSummary>, private val state: HostState, private val count: Int, private val digits: Digits, private val pending: Boolean, private val send: (Command) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must lie within items, or the lookup throws.
        val p = items[i]
        // The lambda captures p, so each seat kicks its own player's id; a count of 10 makes the
        // fifth argument true.
        Seat(
            i, p.name, p.connected, p.id == state.leaderId, count > 9, digits, pending,
            { send(Command.Kick(p.id)) },
        )
    }

}
