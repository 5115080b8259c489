/*
 * Draws the host TV's round stage in Compose from a `HostState` and a `ViewRound`, and passes the
 * host's button presses to the `send` callback as `Command`s. `RoundScreen` works out the active
 * player, the deck's config and the countdown. It then lays out a left column (banner or video
 * scene, record player or clock, shelf, audio transport) and a right panel listing players, with
 * the reveal button. `Clock`, `SceneSide`, `TransportBar` and `Shelf` are its building blocks, and
 * `Shelf` is public so other screens can use it. The countdown comes from a local tick that reads
 * the injected `clock` every 250 ms. The game commands are disabled while `pending` is true, but
 * the audio toggle and replay buttons are not.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlinx.coroutines.delay
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.AppConfig
import studio.elraria.khaterehbazi.tv.api.Card
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.PlayerSummary
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.digitsOf
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.LocalLang
import studio.elraria.khaterehbazi.tv.i18n.localName
import studio.elraria.khaterehbazi.tv.state.recordState
import studio.elraria.khaterehbazi.tv.state.secondsLeft
import studio.elraria.khaterehbazi.tv.ui.components.AppleMusicBadge
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.components.Ltr
import studio.elraria.khaterehbazi.tv.ui.components.RecordPlayer
import studio.elraria.khaterehbazi.tv.ui.components.SceneFeed
import studio.elraria.khaterehbazi.tv.ui.components.SceneTv
import studio.elraria.khaterehbazi.tv.ui.components.SongCard
import studio.elraria.khaterehbazi.tv.ui.components.tubeFor
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb

/**
 * The host bar's round summary: the round number, the deck's name (when the
 * config knows the deck) and the target, joined by the separator string.
 */
@Composable
fun roundBarText(state: HostState, config: AppConfig?, number: Int): String {
    // Language and digit style come from composition locals, so the text follows the screen's
    // current locale with no extra parameters.
    val lang = LocalLang.current
    val d = LocalDigits.current
    // The deck is found by matching `state.settings.deck` against each configured deck id. With no
    // config, or no match, `deck` is null and `listOfNotNull` drops it, so the result is only the
    // `round_n` text, the separator and the `to_target` text.
    val deck = config?.decks?.firstOrNull { it.id == state.settings.deck }
    // Part order is fixed: round number, then deck name (localised from its fa/en pair), then
    // target card count. All numbers go through `fmt(d)` for the active digit set.
    return listOfNotNull(
        stringResource(R.string.round_n, number.fmt(d)),
        deck?.let { localName(lang, it.fa, it.en) },
        stringResource(R.string.to_target, state.settings.targetCards.fmt(d)),
    ).joinToString(stringResource(R.string.sep))
}

/**
 * The round stage:
 *
 *   • the active player's banner, or on a video deck the scene with its side
 *     column and TV.
 *   • the record player and the clock (not on a video deck).
 *   • the active player's shelf, and the audio transport under it.
 *   • the players panel with the reveal button (right).
 */
@Composable
fun RoundScreen(
    state: HostState,
    round: ViewRound,
    stopping: Boolean,
    receivedAtMs: Long,
    clock: () -> Long,
    config: AppConfig?,
    /** The phone's audio as the host sees it, or null when there is none. */
    transport: Transport?,
    pending: Boolean,
    send: (Command) -> Unit,
    /** Feed for the scene TV on a video deck. */
    scene: SceneFeed? = null,
) {
    val kb = LocalKb.current
    val d = LocalDigits.current
    // Non-null only while the round is the `Playing` variant. Almost every branch below keys on
    // this: banner chip versus skip button, ready text versus clock, reveal button, transport.
    val playing = round as? ViewRound.Playing
    // `video` is true only when deck info exists and its flag is true. A null config or an unknown
    // deck falls back to the non-video layout.
    val deckInfo = config?.deck(state.settings.deck)
    val video = deckInfo?.video == true
    // `indexOfFirst` gives -1 when no player has the active id. `getOrNull(-1)` then makes
    // `active` null, and the avatar calls clamp the index with `max(0, …)`.
    val activeIx = state.players.indexOfFirst { it.id == round.activePlayerId }
    val active = state.players.getOrNull(activeIx)

    // Counting down: the clock is re-read four times a second, restarting
    // whenever the timer or the pause changes.
    val tick = remember { mutableLongStateOf(clock()) }
    // The keys restart the loop when the timer object or the pause value changes, so a new timer
    // or a pause/resume gets a fresh reading at once. The loop stops only when the effect is
    // cancelled, which happens at its `delay` suspension point.
    LaunchedEffect(playing?.timer, state.paused) {
        while (true) {
            tick.longValue = clock()
            delay(250)
        }
    }
    // `seconds` is null while stopping, which hides the scene clock. In the non-video clock
    // branch, null is read as 0.
    val seconds = if (stopping) null else secondsLeft(state, receivedAtMs, tick.longValue)

    // Attached only to the reveal button, which exists only while playing. `AutoFocus` at the end
    // of this composable uses the same requester.
    val reveal = remember { FocusRequester() }

    // The record player's state. `sawPlay` remembers, per round, whether the
    // audio has played at all.
    val recPlaying = transport?.playing == true
    val recRound = round.number
    // Keyed on the round number, so each new round starts a fresh flag. It is seeded with the
    // current playing state, so audio already playing on entry counts straight away.
    val sawPlay = remember(recRound) {
        mutableStateOf(recPlaying)
    }
    // Only ever sets the flag to true, never back to false. Once audio has played in a round,
    // pausing it does not clear `playedThisRound`.
    LaunchedEffect(recRound, recPlaying) {
        if (recPlaying) sawPlay.value = true
    }
    // Combines the round, stop and audio flags into the value handed to `RecordPlayer` further
    // down.
    val rec = recordState(
        roundPlaying = playing != null,
        stopping = stopping,
        audioPlaying = recPlaying,
        audioEnded = transport?.ended == true,
        playedThisRound = sawPlay.value,
    )

    Page(stage = true) {
        // The bar's text is limited to a single line.
        HostBar(state) {
            T(
                roundBarText(state, config, round.number),
                KbType.md, FontWeight.Black, kb.onStage, maxLines = 1,
            )
        }

        // With the panel at weight 1, a video deck gives the left column 2.7 of 3.7 shares of the
        // width (about 73%) left after the spacing. Otherwise the left column gets 2 of 3 shares.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(KbSpace.s6),
        ) {
            // ── LEFT COLUMN ───────────────────────────────────────────────
            Column(
                Modifier
                    .weight(if (video) 2.7f else 2f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The banner, badge and chip/skip row appear only on non-video decks. On video
                // decks `SceneSide` shows the same player and chip/skip information.
                if (!video) {
                    // `turn-banner`
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With no matching active player (index -1) the avatar is drawn for index
                        // 0.
                        Avatar(max(0, activeIx), size = 48.dp)
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            T(
                                stringResource(R.string.turn_of),
                                KbType.sm, FontWeight.Bold, kb.onStage2,
                            )
                            T(
                                active?.name ?: "—", KbType.xxl, FontWeight.Black,
                                kb.onStage, maxLines = 1,
                            )
                        }
                    }
                    // Apple mode shows the badge while a song is playing.
                    if (state.settings.apple && playing != null) {
                        AppleMusicBadge(40.dp)
                    }
                    // While playing: a chip that reads PLACING, and LOCKED
                    // (green) once the placement is locked in.
                    if (playing != null) {
                        // The chip's background and text colour both follow `lockedIn`:
                        // `okBg`/`ok` when locked, `surface2`/`onStage` while placing.
                        Box(
                            Modifier
                                .background(
                                    if (playing.activePlacement.lockedIn) kb.okBg else kb.surface2,
                                    RoundedCornerShape(50),
                                )
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            T(
                                stringResource(
                                    if (playing.activePlacement.lockedIn) R.string.status_locked
                                    else R.string.status_placing,
                                ),
                                KbType.sm,
                                FontWeight.ExtraBold,
                                if (playing.activePlacement.lockedIn) kb.ok else kb.onStage,
                            )
                        }
                    } else if (state.paused == null && active != null) {
                        // ⏭ Skip turn.
                        KbButton(stringResource(R.string.skip, active.name),
                            enabled = !pending,
                            onClick = { send(Command.SkipTurn) },
                            kind = Kind.Ghost)
                    }
                }

                // The video scene takes the remaining height via `weight(1f)`: a 150 dp side
                // column, and the TV in whatever width is left.
                if (video) {
                    // The scene: the active player's side column, and the TV
                    // scaled to the space left beside it.
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SceneSide(
                            state, active, activeIx, playing, transport, pending, send,
                            Modifier.width(150.dp).fillMaxHeight(),
                        )
                        BoxWithConstraints(
                            Modifier.weight(1f).fillMaxHeight(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The TV's size comes from the box's measured constraints, so it
                            // shrinks with the space beside the side column.
                            val tube = tubeFor(maxWidth, maxHeight)
                            val timer = playing?.timer
                            // When deck info is missing the lead-in is 0 ms.
                            val leadIn = deckInfo?.leadInMs ?: 0L
                            SceneTv(
                                s = tube,
                                feed = scene,
                                live = playing != null,
                                round = round.number,
                                stopping = stopping,
                                leadInMs = leadIn,
                                caption = if (playing == null) {
                                    // The caption pair is shown only before a song plays; it uses
                                    // an empty name when there is no active player.
                                    stringResource(R.string.ready_title) to
                                        stringResource(R.string.scene_ready_hint, active?.name ?: "")
                                } else null,
                                clock = if (timer != null && seconds != null) {
                                    // The clock pair is m:ss text plus the remaining fraction. For
                                    // example, 65 s of 120 gives "1:05" (`padStart` adds the
                                    // leading zero) and 65/120 ≈ 0.54. A `totalSec` of 0 gives 0f
                                    // instead of dividing.
                                    digitsOf("${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}", d) to
                                        (if (timer.totalSec > 0) seconds.toFloat() / timer.totalSec else 0f)
                                } else null,
                                timeLabel = stringResource(R.string.scene_time),
                            )
                        }
                    }
                } else Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Non-video decks show the record player at 172 dp, driven by `rec`.
                    RecordPlayer(rec, 172.dp)

                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The branch order matters: testing `playing == null` first lets the later
                        // branches read `playing.timer` without null checks.
                        when {
                            // ── No song playing yet ───────────────────────
                            playing == null -> {
                                T(
                                    stringResource(R.string.ready_title),
                                    KbType.xl, FontWeight.Black, kb.onStage,
                                )
                                T(
                                    stringResource(R.string.ready_hint, active?.name ?: ""),
                                    KbType.md, FontWeight.Bold, kb.onStage2,
                                )
                            }
                            // ── No timer for this round ───────────────────
                            playing.timer == null -> {
                                T(
                                    stringResource(R.string.clock_left),
                                    KbType.sm, FontWeight.Bold, kb.onStage2,
                                )
                                T(
                                    stringResource(R.string.no_timer),
                                    KbType.xl, FontWeight.Black, kb.onStage,
                                )
                                T(
                                    stringResource(R.string.no_timer_hint),
                                    KbType.md, FontWeight.Bold, kb.onStage2,
                                )
                            }
                            else -> {
                                // In Apple mode the last `decisionSec` seconds
                                // (15 by default) are the decision window.
                                val decide = state.settings.apple &&
                                    (seconds ?: 0) <= (state.settings.decisionSec ?: 15)
                                // `decide` is true only in Apple mode when `seconds` ≤
                                // `decisionSec` (15 when unset). For example, 12 s left with no
                                // setting gives true. Null `seconds` (stopping) counts as 0, so it
                                // is also true in Apple mode.
                                Clock(seconds ?: 0, playing.timer.totalSec, d, decide)
                            }
                        }
                    }
                }

                // ── `shelf-host` ──────────────────────────────────────────
                Column(verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // The header row shows the active player's name and card count. A player with
                    // no timeline entry shows 0.
                    Row(horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top) {
                        T(stringResource(R.string.shelf_of, active?.name ?: ""),
                            KbType.sm, FontWeight.ExtraBold, kb.onStage)
                        // The timeline size is both the plural quantity and the formatted number,
                        // so the grammatical form and the digits always agree.
                        T("  " + pluralStringResource(R.plurals.cards,
                                state.timelines[round.activePlayerId]?.size ?: 0,
                                (state.timelines[round.activePlayerId]?.size ?: 0).fmt(d)),
                            KbType.sm, FontWeight.Bold, kb.onStage2)
                    }
                    Gap(4.dp)
                    // The pin slot and lock state come from the active placement. With no song
                    // playing, both are null/false and the shelf shows only cards. Cards are
                    // capped at 60 dp on video decks and 78 dp otherwise.
                    Shelf(state.timelines[round.activePlayerId] ?: emptyList(), state.settings.calendar, d,
                        pin = playing?.activePlacement?.slot, pinLocked = playing?.activePlacement?.lockedIn == true,
                        maxCard = if (video) 60.dp else 78.dp)
                }
                // The audio transport sits under the shelf only on non-video decks, while playing
                // and with phone audio present. On video decks the same controls are at the bottom
                // of `SceneSide`.
                if (!video && playing != null && transport != null) {
                    TransportBar(transport, state.paused != null, pending, send)
                }
            }

            // ── `progress-panel` ──────────────────────────────────────────
            Panel(Modifier.weight(1f).fillMaxHeight(), color = kb.stPanel) {
                // `others` excludes the active player, because only the other players answer.
                // `answered` becomes a set for membership checks in the header and in each row.
                val others = state.players.filter { it.id != round.activePlayerId }
                val answered = state.answered.toSet()
                Row(horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    T(
                        stringResource(if (playing != null) R.string.answered
                        else R.string.players),
                        KbType.lg, FontWeight.Black,
                        modifier = Modifier.weight(1f),
                    )
                    // For example, 5 players means 4 others; if 2 of them have answered, this
                    // shows "2 / 4".
                    if (playing != null) {
                        // How many of the other players have answered.
                        T(
                            others.count { it.id in answered }.fmt(d) + " / " +
                                others.size.fmt(d),
                            KbType.lg, FontWeight.Black, kb.goldInk,
                        )
                    }
                }
                Gap(6.dp)
                // More than 8 players switches the list to a two-column grid.
                val two = state.players.size > 8
                // A tenth-player-style threshold: 9 or more players gives two columns, with
                // tighter spacing, 6 dp padding and 26 dp avatars. Up to 8 players gives one
                // column with 9 dp padding and 32 dp avatars.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (two) 2 else 1),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (two) 3.dp else 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keyed by player id.
                    itemsIndexed(state.players, key = { _, p -> p.id }) { ix, p ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    if (playing != null && p.id in answered) kb.okBg else kb.surface2,
                                    RoundedCornerShape(KbSpace.rMd),
                                )
                                .padding(if (two) 6.dp else 9.dp),
                            horizontalArrangement = Arrangement.spacedBy(if (two) 6.dp else 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Avatars are indexed by list position, the same index used for
                            // `activeIx`, so the active player's avatar matches the banner's.
                            Avatar(ix, size = if (two) 26.dp else 32.dp)
                            Column(Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start) {
                                // The active player's name is drawn in `goldInk`. While playing,
                                // each row's background turns `okBg` once that player has
                                // answered.
                                T(
                                    p.name,
                                    KbType.sm, FontWeight.ExtraBold,
                                    if (p.id == round.activePlayerId) kb.goldInk else kb.onStage,
                                    maxLines = 1,
                                )
                                // Between songs, each row shows two counts: the player's
                                // `cardsCount` and the size of their timeline in
                                // `state.timelines`.
                                if (playing == null)
                                    T(p.cardsCount.fmt(d) + " · " +
                                        pluralStringResource(R.plurals.cards, state.timelines[p.id]?.size ?: 0, (state.timelines[p.id]?.size ?: 0).fmt(d)),
                                        KbType.xs, FontWeight.Bold, kb.onStage2, maxLines = 1)
                            }
                        }
                    }
                }
                if (playing != null) {
                    Gap(8.dp)
                    // Reveal is blocked while a command is pending, the game is paused, or the
                    // round is stopping.
                    KbButton(stringResource(R.string.reveal),
                        enabled = !pending && state.paused == null && !stopping,
                        onClick = { send(Command.Reveal) },
                        modifier = Modifier.fillMaxWidth().focusRequester(reveal),
                        kind = Kind.Hot, big = true)
                    // The hint under the reveal button; hidden in the two-column layout.
                    if (!two) T(
                        if (playing.timer != null) stringResource(R.string.reveal_hint_timed)
                        else stringResource(R.string.reveal_hint_untimed),
                        KbType.xs, FontWeight.Bold, kb.text2,
                    )
                }
            }
        }
    }
    // Focus the reveal button while a song is playing and the game is not paused.
    AutoFocus(reveal, keys = arrayOf(playing != null, state.paused == null),
        enabled = playing != null && state.paused == null)
}

/**
 * The round clock: the time left as m:ss, the total, and a bar that empties as
 * time runs out. The last 10 seconds turn it hot.
 */
@Composable
private fun Clock(left: Int, total: Int, d: Digits, deciding: Boolean = false) {
    // `deciding` switches only the label; the hot colour depends only on `left`.
    val kb = LocalKb.current
    T(
        stringResource(if (deciding) R.string.apple_decide else R.string.clock_left),
        KbType.sm, FontWeight.Bold, kb.onStage2,
    )
    // Time is shown as minutes:seconds. For example, `left` = 9 gives "0:09" drawn in `hotInk`,
    // because 9 ≤ 10.
    Ltr { T(
        digitsOf("${left / 60}:${(left % 60).toString().padStart(2, '0')}", d),
        KbType.hero, FontWeight.Black,
        if (left <= 10) kb.hotInk else kb.onStage,
    ) }
    T(stringResource(R.string.clock_of, total.fmt(d)),
        KbType.sm, FontWeight.Bold, kb.onStage2)
    Gap(4.dp)
    // The bar's fraction is `left`/`total`. For example, 30 of 120 fills a quarter of the track. A
    // `total` of 0 gives an empty bar instead of dividing by zero.
    val progress = if (total > 0) left.toFloat() / total else 0f
    Box(
        Modifier.fillMaxWidth().height(6.dp)
            .background(kb.surface2, RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inner bar fills that fraction of the 6 dp track; it is `hot` in the last 10 seconds
        // and `gold400` before.
        Box(
            Modifier.fillMaxWidth(progress).height(6.dp)
                .background(if (left <= 10) kb.hot else kb.gold400,
                    RoundedCornerShape(3.dp)),
        )
    }
}

/**
 * The scene's side column: the active player, the placement chip or the skip
 * button, and at the bottom the audio and pause controls while a song plays.
 */
@Composable
private fun SceneSide(
    state: HostState,
    active: PlayerSummary?,
    activeIndex: Int,
    playing: ViewRound.Playing?,
    t: Transport?,
    pending: Boolean,
    send: (Command) -> Unit,
    modifier: Modifier,
) {
    val kb = LocalKb.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        // The active player's block.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Same clamp as the banner avatar: a missing active player (index -1) shows the
            // index-0 avatar.
            Avatar(max(0, activeIndex), size = 36.dp)
            Column(Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                T(stringResource(R.string.turn_of),
                    KbType.xs, FontWeight.Bold, kb.onStage2)
                T(active?.name ?: "—", KbType.lg, FontWeight.Black,
                    kb.onStage, maxLines = 1)
            }
        }
        // The same lock/placing chip as the non-video banner, at a smaller type size and padding.
        if (playing != null) {
            Box(
                Modifier.background(
                    if (playing.activePlacement.lockedIn) kb.okBg else kb.surface2,
                    RoundedCornerShape(50),
                ).padding(horizontal = 10.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                T(
                    stringResource(
                        if (playing.activePlacement.lockedIn) R.string.status_locked
                        else R.string.status_placing,
                    ),
                    KbType.xs, FontWeight.ExtraBold,
                    if (playing.activePlacement.lockedIn) kb.ok else kb.onStage,
                )
            }
        } else if (state.paused == null && active != null) {
            // Skip is offered only between songs, with the game unpaused and an active player
            // known; it is disabled while a command is pending.
            KbButton(stringResource(R.string.skip, active.name),
                enabled = !pending,
                onClick = { send(Command.SkipTurn) },
                modifier = Modifier.fillMaxWidth(),
                kind = Kind.Ghost)
        }
        // Pushes the controls below to the bottom.
        Box(Modifier.weight(1f))
        // The controls appear only while a song plays and phone audio is present.
        if (playing != null && t != null) {
            // Any non-null `state.paused` counts as paused.
            val paused = state.paused != null
            // The transport's own `toggle` is wired in directly, so audio play/pause is not gated
            // by `pending`. Its label and icon follow `t.playing`.
            KbButton(
                stringResource(if (t.playing) R.string.pause_audio else R.string.play),
                t.toggle,
                modifier = Modifier.fillMaxWidth(),
                icon = if (t.playing) R.drawable.icon_pause else R.drawable.icon_play,
                kind = Kind.Primary,
            )
            KbButton(
                stringResource(R.string.replay_short),
                t.replay,
                modifier = Modifier.fillMaxWidth(),
                icon = R.drawable.icon_replay,
            )
            // Sends `ResumeGame` when paused and `PauseGame` otherwise; this is based on the pause
            // state at composition time.
            KbButton(
                stringResource(if (paused) R.string.resume_game else R.string.pause_game),
                onClick = { send(if (paused) Command.ResumeGame else Command.PauseGame) },
                modifier = Modifier.fillMaxWidth(),
                kind = Kind.Ghost, enabled = !pending,
            )
        }
    }
}

/**
 * `.host-transport`: play/pause and replay for the phone's audio, its status,
 * and the game's pause/resume.
 */
@Composable
private fun TransportBar(t: Transport, paused: Boolean, pending: Boolean,
        send: (Command) -> Unit) {
    val kb = LocalKb.current
    Row(
        Modifier.fillMaxWidth().background(kb.stPanel, RoundedCornerShape(KbSpace.rLg)).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // As in `SceneSide`, toggle and replay call the transport directly and ignore `pending`.
        // This bar uses the full `replay` label instead of `replay_short`.
        KbButton(
            stringResource(if (t.playing) R.string.pause_audio else R.string.play),
            t.toggle,
            icon = if (t.playing) R.drawable.icon_pause else R.drawable.icon_play,
            kind = Kind.Primary,
        )
        KbButton(
            stringResource(R.string.replay),
            t.replay,
            icon = R.drawable.icon_replay,
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The status line follows `t.playing` only. The second line is a fixed one-line note.
            T(
                stringResource(if (t.playing) R.string.audio_playing else R.string.audio_stopped),
                KbType.sm, FontWeight.ExtraBold, kb.onStage,
            )
            T(stringResource(R.string.audio_hidden), KbType.xs,
                FontWeight.Bold, kb.onStage2, maxLines = 1)
        }
        // Pause/Resume the game.
        KbButton(
            stringResource(if (paused) R.string.resume_game else R.string.pause_game),
            { send(if (paused) Command.ResumeGame else Command.PauseGame) },
            kind = Kind.Ghost,
            enabled = !pending,
        )
    }
}

/**
 * A display of a player's shelf.
 *
 * `pin` is the slot to mark: a lock when `pinLocked`, otherwise a `?`.
 * `revealed` is a card shown face-up in that slot instead.
 */
@Composable
fun Shelf(
    cards: List<Card>,
    calendar: String,
    d: Digits,
    pin: Int? = null,
    pinLocked: Boolean = false,
    /** Colour of the pin slot; defaults to gold when locked, the focus colour otherwise. */
    pinColor: Color? = null,
    revealed: Card? = null,
    maxCard: Dp = 78.dp,
) {
    val kb = LocalKb.current
    val lang = LocalLang.current
    // The pin takes a slot of its own. For example, 5 cards plus a pin makes 6 slots.
    val count = cards.size + if (pin != null) 1 else 0
    // Tighter gaps once the shelf holds more than 7 slots.
    val gap = if (count > 7) 3.dp else 6.dp
    // The background is fully opaque in dark themes and 8% opaque otherwise.
    BoxWithConstraints(
        Modifier.fillMaxWidth()
            .background(kb.deep950.copy(alpha = if (kb.dark) 1f else 0.08f),
                RoundedCornerShape(KbSpace.rLg))
            .padding(8.dp),
    ) {
        // Scale the cards down to fit instead of scrolling.
        val w = minOf(maxCard, (maxWidth - gap * count) / max(1, count))
        // `w` divides the padded width by the slot count after subtracting one gap per slot, then
        // caps the result at `maxCard`. For example, 600 dp with 9 slots gives a 3 dp gap and (600
        // − 27)/9 ≈ 63.7 dp. With zero slots, `max(1, …)` avoids dividing by zero.
        Row(Modifier.height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top) {
            // The range includes `cards.size`, so a pin at the end of the shelf is drawn. On that
            // last pass `getOrNull` returns null and no extra card appears.
            for (i in 0..cards.size) {
                // A pin at index i is drawn before card i, so it marks an insertion point between
                // cards. A `pin` outside 0..size is never drawn.
                if (pin == i) {
                    // The frame colour is chosen in priority order: an explicit `pinColor`, then
                    // `gold400` when locked, then `focus`.
                    val edge = pinColor ?: if (pinLocked) kb.gold400 else kb.focus
                    // Face-up answer: the same song card, framed in the slot's colour.
                    if (revealed != null) SongCard(
                        year = revealed.year(calendar).fmt(d),
                        title = localName(lang, revealed.titleFa, revealed.titleEn),
                        artist = "",
                        width = w,
                        modifier = Modifier.fillMaxHeight(),
                        highlight = edge,
                    ) else Box(
                        Modifier.width(w).fillMaxHeight()
                            .heightIn(min = w * 1.1f)
                            .background(kb.deep700, RoundedCornerShape(9.dp)).padding(3.dp)
                            .background(edge.copy(alpha = 0.25f), RoundedCornerShape(7.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A lock once the placement is locked, `?` before.
                        if (pinLocked) Image(
                            painterResource(R.drawable.icon_lock), null,
                            Modifier.size(w * 0.35f),
                            colorFilter = ColorFilter.tint(edge),
                        ) else T("?", KbType.xl, FontWeight.Black, edge)
                    }
                }
                // The card at index i follows any pin at that index; cards keep their list order.
                cards.getOrNull(i)?.let { c ->
                    SongCard(
                        year = c.year(calendar).fmt(d),
                        title = localName(lang, c.titleFa, c.titleEn),
                        artist = "",
                        width = w,
                        modifier = Modifier.fillMaxHeight(),
                    )
                }
            }
        }
    }
}
