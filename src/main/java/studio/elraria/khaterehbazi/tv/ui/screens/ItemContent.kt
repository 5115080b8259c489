/*
 * Renders one leaderboard row for a lazy grid cell, taking the player and rank pair at the given
 * index of the captured list. The row shows the rank, an avatar picked by the player's position in
 * the host state's player list, the name and the card count, with numbers formatted through the
 * given digits. The compact flag shrinks padding, spacing, avatar size and text sizes together.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.PlayerSummary
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.theme.KbColors
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType

/** One leaderboard row: rank, avatar, player name and card count. */
internal class ItemContent(
    private val items: List<Pair<PlayerSummary, Int>>,
    private val kb: KbColors,
    private val compact: Boolean,
    private val d: Digits,
    private val state: HostState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within 0 until items.size, since list access throws otherwise; the
        // second element of the pair is the rank shown as given.
        val (p, rank) = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .background(kb.surface, RoundedCornerShape(KbSpace.rMd))
                .padding(if (compact) 4.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            T(
                rank.fmt(d),
                if (compact) KbType.sm else KbType.lg,
                FontWeight.Black,
                kb.goldInk,
            )
            // Position is found by equality in state.players and is -1 when the player is not
            // there; that value is passed to Avatar as is.
            val idx = state.players.indexOf(p)
            Avatar(index = idx, size = if (compact) 20.dp else 28.dp)
            // Weight 1f gives the name all leftover width so the count stays at the row's end, and
            // maxLines 1 keeps long names on one line.
            T(
                p.name,
                if (compact) KbType.xs else KbType.md,
                FontWeight.Black,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // Uses the same size rule as the rank, so both numbers match in the row.
            T(
                p.cardsCount.fmt(d),
                if (compact) KbType.sm else KbType.lg,
                FontWeight.Black,
            )
        }
    }
}
