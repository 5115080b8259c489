/*
 * Draws one scoreboard row in a lazy grid from a pair of a player summary and a number. The row
 * shows the number, the player's avatar and name, a bar of cardsCount against target, and
 * cardsCount as digits. Every size and spacing has two values picked by compact, the smaller one
 * for compact layouts. Numbers are formatted with the supplied Digits.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

internal class ScoreboardItemContent(val items: List<Pair<PlayerSummary, Int>>, val kb: KbColors, val compact: Boolean, val d: Digits, val state: HostState, val target: Int) {
            @Composable
            operator fun invoke(scope: LazyGridItemScope, index: Int) {
                // Destructures the pair; an index outside items throws IndexOutOfBoundsException.
                val (p, n) = items[index]
                Row(
                    Modifier.fillMaxWidth().background(kb.stPanel, RoundedCornerShape(KbSpace.rMd)).padding(if (compact) 4.dp else 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    T(n.fmt(d), size = if (compact) KbType.sm else KbType.lg, weight = FontWeight.Black, color = kb.goldInk)
                    // The avatar index is p's position in state.players, found by equality; it is
                    // -1 when p is not in that list.
                    Avatar(state.players.indexOf(p), size = if (compact) 20.dp else 30.dp)
                    // A fixed name width of 96 or 170 dp with one line keeps the bars aligned from
                    // row to row however long a name is.
                    T(p.name, size = if (compact) KbType.sm else KbType.md, weight = FontWeight.Black, color = kb.onStage, modifier = Modifier.width(if (compact) 96.dp else 170.dp), maxLines = 1)
                    // weight(1f) gives the bar track all the width left after the fixed-size items
                    // in the row.
                    Box(Modifier.weight(1f).height(if (compact) 8.dp else 14.dp).background(kb.surface2, RoundedCornerShape(7.dp))) {
                        // The fill fraction is cardsCount / target clamped to 0..1. For example, 3
                        // cards with a target of 5 fill 0.6 of the track, and 7 of 5 fill all of
                        // it. A positive count with a target of 0 divides to Infinity and clamps
                        // to a full bar.
                        Box(Modifier.fillMaxWidth(((p.cardsCount.toFloat() / target).coerceIn(0f, 1f))).height(if (compact) 8.dp else 14.dp).background(kb.gold400, RoundedCornerShape(7.dp)))
                    }
                    // The raw card count is shown beside the bar, so a count above target still
                    // appears even though the bar stops at full.
                    T(p.cardsCount.fmt(d), size = if (compact) KbType.md else KbType.xl, weight = FontWeight.Black, color = kb.onStage)
                }
            }
        }
