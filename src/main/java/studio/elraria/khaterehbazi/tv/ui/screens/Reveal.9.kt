package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.GameResult
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.PlayerSummary
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.joinNames
import studio.elraria.khaterehbazi.tv.state.ranked
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.theme.KbColors
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType

// محتوای صفحهٔ برنده: خلاصهٔ برنده(ها) و اقدام بعدی در یک ستون، جدول رده‌بندی در ستون دیگر.
@Composable
private fun winnerScreenContent(
    state: HostState,
    c: KbColors,
    winners: List<PlayerSummary>,
    andWord: String,
    orWord: String,
    liveResult: GameResult?,
    locale: Digits,
    onLastCard: () -> Unit,
    busy: Boolean,
    focus: FocusRequester,
    onCommand: (Command) -> Unit,
    onEndGame: () -> Unit,
) {
        // نوار هاست
        HostBar(state) {
            T(stringResource(R.string.win_end), size = KbType.md, weight = FontWeight.Black, color = c.onStage)
        }
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(KbSpace.s6),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.weight(1.3f).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.medal),
                    contentDescription = null,
                    modifier = Modifier.size(76.dp),
                )
                Gap(8.dp)

                // آواتار برنده(ها)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    winners.forEach { p ->
                        val idx = state.players.indexOf(p)
                        Avatar(idx, 38.dp)
                    }
                }
                Gap(6.dp)

                // نام برنده(ها) — تک یا تساوی
                val winId = if (winners.size > 1) R.string.win_tie else R.string.win_won
                // Two or more winners are joined with the and/or words; an empty list falls back
                // to "—" under the single-winner string.
                val winArgs = if (winners.size > 1) joinNames(winners.map { it.name }, andWord, orWord) else (winners.firstOrNull()?.name ?: "—")
                T(stringResource(winId, winArgs), size = KbType.hero, weight = FontWeight.Black, color = c.goldInk, maxLines = 1)

                // علت پایان: تمام‌شدن دسته (deckExhausted) یا رسیدن به هدف کارت‌ها.
                val top = winners.firstOrNull()
                // The count shown is the first winner's, or 0 when there are no winners.
                val topCards = top?.cardsCount ?: 0
                // Any other reason, including a null liveResult, shows the target line with
                // settings.targetCards.
                val endLine = if (liveResult?.reason == "deckExhausted")
                    stringResource(R.string.win_deck_out, fmt(topCards, locale))
                else
                    stringResource(R.string.win_target, fmt(topCards, locale), fmt(state.settings.targetCards, locale))
                T(endLine, size = KbType.lg, weight = FontWeight.Bold, color = c.onStage)
                // 0 when no round exists; the raw number picks the plural form while fmt supplies
                // localized digits.
                val rounds = state.round?.number ?: 0
                T(
                    pluralStringResource(R.plurals.win_rounds, rounds, fmt(state.round?.number ?: 0, locale)),
                    size = KbType.md, weight = FontWeight.Bold, color = c.onStage2,
                )

                Gap(16.dp)

                // اقدام بعدی: بازی دوباره یا بازی تازه.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This button takes the screen's focus requester and is disabled while busy;
                    // the new-game button is never gated by busy.
                    KbButton(stringResource(R.string.win_again), { onCommand(Command.PlayAgain) }, modifier = Modifier.focusRequester(focus), kind = Kind.Hot, enabled = !busy, large = true)
                    KbButton(stringResource(R.string.win_new), onEndGame, large = true)
                }
                // دکمهٔ آخرین کارت فقط وقتی دست آشکار شده است.
                if (state.round is ViewRound.Revealed) {
                    Gap(8.dp)
                    KbButton(stringResource(R.string.win_last_card), onLastCard, kind = Kind.Ghost)
                }
                T(stringResource(R.string.leader_phone), size = KbType.xs, color = c.onStage2, weight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }

            // رنک‌لیست کامل
            Panel(Modifier.weight(1f).fillMaxHeight(), fill = c.stPanel) {
                // More than 8 players switches to two columns with tighter spacing and padding,
                // e.g. 9 players gives 2 columns, 8 gives 1.
                val many = state.players.size > 8
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (many) 2 else 1),
                    verticalArrangement = Arrangement.spacedBy(if (many) 4.dp else 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    val rankedPlayers = ranked(state.players)
                    // Rows are keyed by player id, so ids must be unique; Compose lazy grids
                    // reject duplicate keys.
                    items(rankedPlayers, key = { it.first.id }) { (p, r) ->
                        val lead = r == 1 && rankedPlayers.size > 1 && rankedPlayers[1].second > r
                        // Index in state.players, not the ranked position, feeds Avatar and the
                        // youIndex check; indexOf gives -1 when p is not in that list.
                        val idx = state.players.indexOf(p)
                        val mine = idx == state.youIndex
                        val roleTag = p.role
                        // Colors pick leader first, then the viewer's own row, then the plain
                        // card, so a viewer who leads alone shows gold.
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (lead) c.goldSoft else if (mine) c.brandSoft else c.stCard)
                                .border(2.dp, if (lead) c.gold else if (mine) c.brand else c.seam, RoundedCornerShape(10.dp))
                                .padding(horizontal = 10.dp, vertical = if (many) 6.dp else 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Rank 1 uses lb_first; every other rank uses lb_second with the rank
                            // number, e.g. rank 3 passes "3".
                            T(stringResource(if (r == 1) R.string.lb_first else R.string.lb_second, fmt(r, locale)), size = KbType.xs, weight = FontWeight.Black, color = c.onStage2, modifier = Modifier.width(28.dp))
                            Avatar(idx, 28.dp, modifier = Modifier.padding(end = 8.dp))
                            T(p.name, size = KbType.md, weight = FontWeight.Black, color = c.onStage, maxLines = 1, modifier = Modifier.weight(1f))
                            // The deck badge shows only for a positive privacyCount.
                            if (p.privacyCount > 0) { ToneBadge(Tone.DECK, 9.sp) { C(R.string.hud_deck) }; Gap(5.dp) }
                            ToneBadge(Tone.ORG, 9.sp) { M(roleTag) }
                        }
                    }
                }
            }
        }
}
