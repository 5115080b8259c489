/*
 * Draws the host's reveal screen for one round: a bar with the round number, then a wide left
 * column and a narrower right panel. The left column shows the verdict ribbon and card owner, the
 * next player while in game, the card window with its two beats, the active player's shelf and an
 * action row. All data flows in from HostState, the Revealed round and the RoundOutcome. Only two
 * things flow out: onCommand sends SkipTurn, and the override button sets the caller-owned
 * overlayState to true.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Card
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.JudgedAnswer
import studio.elraria.khaterehbazi.tv.api.RoundOutcome
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.localName
import studio.elraria.khaterehbazi.tv.ui.components.AppleMusicBadge
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.components.SongCard
import studio.elraria.khaterehbazi.tv.ui.components.TubePoster
import studio.elraria.khaterehbazi.tv.ui.components.TvSet
import studio.elraria.khaterehbazi.tv.ui.components.tubeFor
import studio.elraria.khaterehbazi.tv.ui.theme.KbColors
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType

/**
 * Reads everything from its parameters and keeps no state of its own; overlayState is the only
 * value it writes, and onCommand and onBoard are the only ways it acts.
 */
@Composable
fun RevealPage(
    state: HostState,
    revealed: ViewRound.Revealed,
    /** The round's result. */
    outcome: RoundOutcome,
    digits: Digits,
    colors: KbColors,
    card: Card,
    handed: Boolean,
    playerId: String?,
    tubeMode: Boolean,
    language: String,
    /** Joins the card's artist names. */
    separator: String,
    /** The other players' correct guesses, for the second beat. */
    answers: List<JudgedAnswer>,
    lastSeparator: String,
    poster: (@Composable (Modifier, ContentScale) -> Unit)?,
    busy: Boolean,
    onCommand: (Command) -> Unit,
    onBoard: () -> Unit,
    focusRequester: FocusRequester,
    onBackToWinner: (() -> Unit)?,
    /** Whether the override overlay is shown. */
    overlayState: MutableState<Boolean>,
) {
    // The round number is passed through fmt with the chosen digits, so the bar shows it in the
    // same numeral set as the rest of the screen.
    HostBar(state) {
        T(stringResource(R.string.rv_bar, revealed.number.fmt(digits)), size = KbType.md, weight = FontWeight.Black, color = colors.onStage)
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(KbSpace.s6)) {

        // Left: the verdict ribbon, the card and its shelf, and the actions.
        Column(Modifier.weight(2f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The order of checks matters: handed wins over every outcome, then Stolen, then
                // Kept. Any other outcome, including one that is neither Stolen nor Kept, falls to
                // the discarded ribbon on deep600.
                val (ribbonId, ribbonBg) = when {
                    handed -> R.string.ribbon_handed to colors.gold400
                    outcome is RoundOutcome.Stolen -> R.string.ribbon_stolen to colors.hot
                    outcome is RoundOutcome.Kept -> R.string.ribbon_kept to colors.ok
                    else -> R.string.ribbon_discarded to colors.deep600
                }
                Box(Modifier.background(ribbonBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 4.dp), contentAlignment = Alignment.TopStart) {
                    // Dark ink on light ribbons, light ink on dark ones.
                    T(stringResource(ribbonId), size = KbType.xl, weight = FontWeight.Black,
                        color = if (ribbonBg.luminance() > 0.4f) colors.deep950 else colors.onHot)
                }
                // The owner's avatar appears only when there is a player; its look comes from the
                // player's index in state, not from the id itself.
                playerId?.let { ownerId ->
                    Avatar(indexOf(state, ownerId), size = 40.dp)
                }
                Column(Modifier.weight(1f)) {
                    // Kept is checked before handed here, the reverse of the ribbon. For example,
                    // a Kept outcome with handed true shows the handed ribbon but the to_kept
                    // headline.
                    val head = when {
                        playerId == null -> stringResource(R.string.nobody)
                        outcome is RoundOutcome.Kept -> stringResource(R.string.to_kept, nameOf(state, playerId))
                        handed -> stringResource(R.string.to_handed, nameOf(state, playerId))
                        else -> stringResource(R.string.to_stolen, nameOf(state, playerId))
                    }
                    T(head, size = KbType.outcome, weight = FontWeight.Black, color = colors.onStage, maxLines = 1)
                    Row {
                        // If the owner is not found in state, the count falls back to 0. That
                        // value picks the plural form and is also the formatted number.
                        playerId?.let { ownerId ->
                            val n = state.player(ownerId)?.cardsCount ?: 0
                            T(pluralStringResource(R.plurals.rv_count, n, n.fmt(digits)), size = KbType.md, weight = FontWeight.Bold, color = colors.goldInk)
                        }
                        // The marker shares the Row with the card count, so its two leading spaces
                        // keep it apart from the count text.
                        if (revealed.overridden) {
                            T(
                                "  " + stringResource(R.string.overridden),
                                size = KbType.md, weight = FontWeight.Bold, color = colors.onStage2,
                            )
                        }
                    }
                }
            }

            // The next player, while the game is running.
            val nextId = revealed.nextPlayerId
            // This same two-part condition, in game and a next player set, also gates the hint and
            // the skip button in the action row below.
            if (state.phase == HostState.PHASE_IN_GAME && nextId != null) {
                Row(
                    Modifier.background(colors.stPanel, RoundedCornerShape(KbSpace.rLg))
                        .padding(start = 10.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(indexOf(state, nextId), size = 44.dp)
                    Column(Modifier.widthIn(max = 200.dp)) {
                        T(stringResource(R.string.rv_next_label), size = KbType.sm, weight = FontWeight.ExtraBold, color = colors.onStage2)
                        T(nameOf(state, nextId), size = KbType.xl, weight = FontWeight.Black, color = colors.goldInk, maxLines = 1)
                    }
                }
            }
            // The card window: the TV set in tube mode, else the song card; the beats beside it.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // BoxWithConstraints exposes the space left after the 1.1 weight, and tubeFor
                // sizes the TV set from that maxWidth and maxHeight.
                if (tubeMode) {
                    BoxWithConstraints(Modifier.weight(1.1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        TvSet(tubeFor(maxWidth, maxHeight), true, false) {
                            TubePoster(poster = poster)
                        }
                    }
                } else {
                    // The year follows the calendar in settings, and titles and artists go through
                    // localName for the current language, with artists joined by separator.
                    // Production appears only when productionFa is present, with the English side
                    // falling back to empty. A cover is drawn only when a poster exists, cropped
                    // into a 168 by 72 dp clip.
                    SongCard(
                        year = card.year(state.settings.calendar).fmt(digits),
                        title = localName(language, card.titleFa, card.titleEn),
                        artist = card.artists.joinToString(separator) { localName(language, it.fa, it.en) },
                        width = 180.dp,
                        production = card.productionFa?.let { localName(language, it, card.productionEn.orEmpty()) },
                        cover = if (poster != null) {
                            { poster(Modifier.size(168.dp, 72.dp).clip(RoundedCornerShape(6.dp)), ContentScale.Crop) }
                        } else null,
                    )
                }
                // The gap is 6 dp in tube mode instead of 8 dp, to make room for the extra scene
                // plate above the beats.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(if (tubeMode) 6.dp else 8.dp)) {
                    if (tubeMode) {
                        // Only the tube path shows the scene plate; the song card path goes
                        // straight to the beats.
                        ScenePlateFor(card, state.settings.calendar, Modifier.fillMaxWidth())
                    }
                    // Each Beat takes its number and the mode, and its line is built lazily inside
                    // the lambda.
                    Beat(1, tubeMode) { beat1Line(revealed, tubeMode, colors, state) }
                    // The second beat needs the answers and both separators to list the other
                    // players' correct guesses.
                    Beat(2, tubeMode) { beat2Line(answers, separator, lastSeparator, outcome, tubeMode, colors, state) }
                }
            }
            // The active player's other cards, with the revealed card's slot marked.
            val otherCards = (state.timelines[revealed.activePlayerId] ?: emptyList()).filter { it.id != card.id }
            // A missing timeline becomes an empty list, and the revealed card is removed by id so
            // it is not drawn twice. Without a placement there is no pin and no revealed card. A
            // placement whose correct is false or null pins in the bad colour.
            val placement = revealed.placement
            Shelf(
                otherCards, state.settings.calendar, digits,
                pin = placement?.slot,
                pinColor = if (placement?.correct == true) colors.ok else colors.bad,
                revealed = if (placement != null) card else null,
            )
            // Override, the Apple Music badge and, in-game, skipping to the next player.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Override sends no command from here; it only sets overlayState to true. It is
                // disabled while busy, like skip.
                KbButton(
                    stringResource(R.string.override),
                    { overlayState.value = true },
                    kind = Kind.Ghost,
                    enabled = !busy,
                    icon = R.drawable.icon_gavel,
                )
                // The badge is shown only when the apple setting is on.
                if (state.settings.apple) AppleMusicBadge(height = 36.dp)
                // This empty weighted Box takes up the free width, pushing the hint and the skip
                // button to the far end of the row.
                Box(Modifier.weight(1f))
                if (state.phase == HostState.PHASE_IN_GAME && nextId != null) {
                    T(stringResource(R.string.rv_next_hint), size = KbType.xs, weight = FontWeight.Bold, color = colors.onStage2, maxLines = 1)
                }
                // Skip adds one more condition to the hint's: the game must not be paused, meaning
                // paused is null.
                if (state.phase == HostState.PHASE_IN_GAME && nextId != null && state.paused == null)
                    KbButton(stringResource(R.string.skip, nameOf(state, nextId)), { onCommand(Command.SkipTurn) }, kind = Kind.Ghost, enabled = !busy)
            }
        }

        // Right: the round's details.
        Panel(Modifier.weight(1f).fillMaxHeight(), color = colors.stPanel) {
            // The focusRequester is passed in as boardFocus, and both callbacks are handed through
            // unchanged.
            revealPanel(
                outcome = outcome,
                rv = revealed,
                st = state,
                onBoard = onBoard,
                onBackToWinner = onBackToWinner,
                boardFocus = focusRequester,
            )
        }
    }
}
