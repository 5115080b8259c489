/*
 * Draws one player's row in the round roster grid: a rounded background that marks the active
 * player, an avatar picked by grid index, the name with an optional status line, and a trailing
 * card count or answer indicator. `compact` shrinks padding, spacing, sizes and type, and drops
 * the status line. `playing` and `answered` decide whether other players show answer state instead
 * of card counts, and `digits` sets how numbers are written.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.PlayerSummary
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.components.Lantern
import studio.elraria.khaterehbazi.tv.ui.theme.KbColors
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType

// One player row of the roster grid.
@Composable
internal fun LazyGridItemScope.RoundItemContent(
    index: Int,
    p: PlayerSummary,
    round: ViewRound,
    kb: KbColors,
    compact: Boolean,
    playing: ViewRound.Playing?,
    answered: Set<String>,
    digits: Digits,
) {
    // Active is decided by comparing ids with the round's activePlayerId; it selects the surface2
    // background and the active subtitle, and keeps the card count on the right even while a
    // question is in play.
    val active = p.id == round.activePlayerId
    Row(
        Modifier.fillMaxWidth()
            .background(if (active) kb.surface2 else kb.surface,
                RoundedCornerShape(KbSpace.rMd))
            .padding(
                horizontal = if (compact) 5.dp else 8.dp,
                vertical = if (compact) 1.dp else 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)) {
        Avatar(index, if (compact) 18.dp else 28.dp)
        Column(Modifier.weight(1f)) {
            // Disconnected players still show their name, but in the dimmer text2 colour.
            T(p.name, if (compact) KbType.xs else KbType.md,
                FontWeight.Black, if (p.connected) kb.text else kb.text2, maxLines = 1)
            if (!compact) {
                // Branches are tried in order, so a disconnected active player reads as
                // disconnected, and card counts appear only when no question is in play.
                val sub = when {
                    !p.connected -> stringResource(R.string.disconnected)
                    active -> stringResource(R.string.active_sub)
                    // p.cardsCount picks the plural form, while the digits-formatted string is
                    // what gets shown.
                    playing == null ->
                        pluralStringResource(R.plurals.cards, p.cardsCount, p.cardsCount.fmt(digits))
                    p.id in answered -> stringResource(R.string.state_answered)
                    else -> stringResource(R.string.state_pending)
                }
                T(sub, KbType.xs, FontWeight.Bold,
                    kb.text2, maxLines = 1)
            }
        }
        // While a question is in play, other players show answered/pending instead of card counts.
        if (playing != null && !active) {
            // Receives whether this player's id is in the answered set.
            Lantern(p.id in answered, if (compact) 14.dp else 22.dp)
        } else {
            T(p.cardsCount.fmt(digits),
                if (compact) KbType.sm else KbType.lg,
                FontWeight.Black, kb.goldInk)
        }
    }
}
