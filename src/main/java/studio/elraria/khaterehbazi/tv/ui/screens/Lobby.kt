/*
 * Renders the host's lobby screen from a room snapshot: a join panel, a grid of seats that grows
 * as players join, and a settings column. Nothing here keeps its own copy of the players or the
 * settings. Every control shows the values in HostState and turns a press into a Command passed to
 * send, so a change appears only once a newer state arrives. While pending is true the buttons are
 * disabled and kick presses are ignored.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.AppConfig
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.SettingRange
import studio.elraria.khaterehbazi.tv.api.SettingsPatch
import studio.elraria.khaterehbazi.tv.api.SettingsSpec
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.LocalLang
import studio.elraria.khaterehbazi.tv.i18n.digitsOf
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.localName
import studio.elraria.khaterehbazi.tv.state.playersMissing
import studio.elraria.khaterehbazi.tv.state.seatColumns
import studio.elraria.khaterehbazi.tv.ui.components.AutoFocus
import studio.elraria.khaterehbazi.tv.ui.components.Avatar
import studio.elraria.khaterehbazi.tv.ui.components.KbButton
import studio.elraria.khaterehbazi.tv.ui.components.Kind
import studio.elraria.khaterehbazi.tv.ui.components.QrCode
import studio.elraria.khaterehbazi.tv.ui.components.RoomCode
import studio.elraria.khaterehbazi.tv.ui.components.semanticsLabel
import studio.elraria.khaterehbazi.tv.ui.components.tvFocusable
import studio.elraria.khaterehbazi.tv.ui.theme.KbSpace
import studio.elraria.khaterehbazi.tv.ui.theme.KbType
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb

/**
 * The lobby: join QR and room code, the seats filling as players join, the game settings and
 * Start. Start stays pressable with too few players; the server's refusal comes back as a notice.
 */
@Composable
fun Lobby(state: HostState, config: AppConfig?, pending: Boolean, send: (Command) -> Unit) {
    val kb = LocalKb.current
    // The digit style read here formats every count shown on this screen.
    val d = LocalDigits.current
    // Remembered so the same requester survives recomposition; it is attached to the Start button
    // and also handed to AutoFocus at the end of this function.
    val startFocus = remember { FocusRequester() }
    val players = state.players
    Page {
        // showCode is false here because JoinPanel below already renders the room code.
        HostBar(state, showCode = false) {
            T(roomTitle(state), KbType.md, FontWeight.Black, maxLines = 1)
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(KbSpace.s6)) {
            // The join panel and the settings column have fixed widths, so the seats column takes
            // all the width left between them.
            JoinPanel(state, Modifier.width(200.dp).fillMaxHeight())
            // — seats + start —
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Example: with 3 players and maxPlayers 8 this reads as the players label
                // followed by " · 3 / 8", each number formatted with d.
                T(stringResource(R.string.players) + " · " + players.size.fmt(d) + " / " + state.settings.maxPlayers.fmt(d),
                    KbType.lg, FontWeight.Black)
                // The column count comes from the current player count, so the grid layout can
                // change as seats fill.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(seatColumns(players.size)),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keyed by player id, so a seat stays with its player when someone before it
                    // is kicked or leaves.
                    val seat = LobbyItemContent(players, state, players.size, d, pending, send)
                    // Count, key, span and content type all read the same players list as seat, so
                    // index i means the same player in each, and every seat spans exactly one
                    // column.
                    items(
                        count = players.size,
                        key = LobbyItemKey({ _, p -> p.id }, players),
                        span = LobbyItemSpan({ _, _, _ -> GridItemSpan(1) }, players),
                        contentType = LobbyItemContentType(players),
                    ) { i -> seat(this, i) }
                }
                // When playersMissing gives null no line is shown; otherwise n picks the plural
                // form and is also formatted with d as its argument.
                playersMissing(players.size)?.let { n ->
                    T(pluralStringResource(R.plurals.lobby_missing, n, n.fmt(d)), KbType.md, FontWeight.Bold, kb.text2)
                }
                // keepFocus holds D-pad focus on the button while a command is in flight.
                KbButton(stringResource(R.string.lobby_start), { send(Command.Start) },
                    Modifier.fillMaxWidth().focusRequester(startFocus), Kind.Hot,
                    enabled = !pending, big = true, keepFocus = true)
            }
            // The settings sit in a fixed 250 dp column on the right.
            LobbySettings(state, config, pending, send, Modifier.width(250.dp).fillMaxHeight())
        }
    }
    // Placed after the content that attaches startFocus to the Start button.
    AutoFocus(startFocus)
}

/** Join QR (the room's join URL) over the room code. */
@Composable
internal fun JoinPanel(state: HostState, modifier: Modifier = Modifier) {
    val kb = LocalKb.current
    // Both axes are centred, so the QR, code and hint sit together in the middle of the panel.
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An empty url makes the QR encoder throw, so the code alone shows until one arrives.
        if (state.joinUrl.isNotEmpty()) QrCode(state.joinUrl, 150.dp)
        // The room code shows whether or not a join URL has arrived yet.
        RoomCode(state.sessionId)
        T(stringResource(R.string.landing_step2), KbType.sm, FontWeight.Bold, kb.text2)
    }
}

/**
 * One lobby seat: avatar and name, the seat number (a star for the leader), dimmed with a
 * "disconnected" line while the player is away, and a kick action.
 */
@Composable
fun Seat(
    index: Int,
    name: String,
    connected: Boolean,
    leader: Boolean,
    compact: Boolean,
    digits: Digits,
    pending: Boolean,
    onKick: () -> Unit,
) {
    val kb = LocalKb.current
    val shape = RoundedCornerShape(KbSpace.rMd)
    // The padding comes after the background and border in the chain, so it insets the content,
    // not the fill or the outline.
    Box(
        Modifier.fillMaxWidth()
            .background(if (leader) kb.surface2 else kb.surface, shape)
            .border(if (leader) 2.dp else 0.dp, if (leader) kb.gold500 else Color.Transparent, shape)
            .padding(if (compact) 4.dp else 8.dp),
    ) {
        // Only this column is dimmed to 0.55 alpha when disconnected; the seat number and kick
        // button drawn later in the Box stay fully opaque.
        Column(
            Modifier.fillMaxWidth().alpha(if (connected) 1f else 0.55f),
            verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar gets the seat index, the same index that numbers the seat.
            Avatar(index, if (compact) 24.dp else 40.dp)
            T(name, if (compact) KbType.xs else KbType.sm, FontWeight.ExtraBold,
                if (connected) kb.text else kb.text2, maxLines = 1)
            // Compact seats drop the disconnected line and show the absence only through dimming
            // and the secondary text colour.
            if (!connected && !compact) {
                T(stringResource(R.string.disconnected), KbType.xs, FontWeight.Bold, kb.bad, maxLines = 1)
            }
        }
        // Seat numbers are one-based: index 0 shows as 1, formatted with digits.
        T(if (leader) "★" else (index + 1).fmt(digits), KbType.xs, FontWeight.Black,
            if (leader) kb.goldInk else kb.text2, Modifier.align(Alignment.TopStart))
        // The kick stays focusable while a command is in flight but does nothing then.
        val kickShape = RoundedCornerShape(50)
        // The kick circle is 18 dp in compact seats and 24 dp otherwise.
        Box(
            Modifier.align(Alignment.TopEnd)
                .semanticsLabel(stringResource(R.string.lobby_kick))
                .tvFocusable(kickShape) { if (!pending) onKick() }
                .size(if (compact) 18.dp else 24.dp)
                .background(kb.surfaceSunk, kickShape),
            contentAlignment = Alignment.Center,
        ) {
            // No content description on the icon; the Box above carries the kick label.
            Image(painterResource(R.drawable.icon_x), null, Modifier.size(if (compact) 10.dp else 14.dp),
                colorFilter = ColorFilter.tint(kb.text2))
        }
    }
}

/**
 * Settings the TV can change: each list choice cycles to its next option on OK, the numbers
 * step within the config's ranges. Only playable decks are offered.
 */
@Composable
private fun LobbySettings(
    state: HostState,
    config: AppConfig?,
    pending: Boolean,
    send: (Command) -> Unit,
    modifier: Modifier,
) {
    val kb = LocalKb.current
    val d = LocalDigits.current
    val lang = LocalLang.current
    // Without a loaded config a default SettingsSpec supplies the options and ranges, so the
    // controls still render.
    val spec = config?.settings ?: SettingsSpec()
    // Every control shows these room values, not local state, so a pressed change appears only
    // after the server's next snapshot reflects it.
    val s = state.settings
    // Each control fills only its own field of the patch it sends.
    val change = { patch: SettingsPatch -> send(Command.UpdateSettings(patch)) }
    Panel(modifier, color = kb.surface) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Decks with playable 0 or less are left out; if none remain the deck control is not
            // shown at all.
            val decks = config?.decks.orEmpty().filter { it.playable > 0 }
            if (decks.isNotEmpty()) {
                // Each deck's label comes from localName with its fa and en names for the current
                // language.
                Cycle(decks.map { it.id to localName(lang, it.fa, it.en) }, s.deck, pending) {
                    change(SettingsPatch(deck = it))
                }
            }
            // The label embeds the current target count, while spec.targetCards sets the stepper's
            // bounds.
            Stepper(stringResource(R.string.to_target, s.targetCards.fmt(d)), s.targetCards, spec.targetCards, pending) {
                change(SettingsPatch(targetCards = it))
            }
            Cycle(
                spec.roundTimerSec.map {
                    // A value of 0 or below is labelled as no timer; a positive one such as 60 is
                    // shown through lobby_seconds with 60 formatted by d.
                    it to if (it <= 0) stringResource(R.string.no_timer)
                    else stringResource(R.string.lobby_seconds, it.fmt(d))
                },
                s.roundTimerSec, pending,
            ) { change(SettingsPatch(roundTimerSec = it)) }
            Cycle(
                spec.calendar.map {
                    // Known calendar ids get translated labels; any other id from the config is
                    // shown as its raw string.
                    it to when (it) {
                        "shamsi" -> stringResource(R.string.lobby_calendar_shamsi)
                        "gregorian" -> stringResource(R.string.lobby_calendar_gregorian)
                        else -> it
                    }
                },
                s.calendar, pending,
            ) { change(SettingsPatch(calendar = it)) }
            // Each digit choice is shown written in its own digits.
            Cycle(spec.digits.map { it to digitsOf("123", if (it == "latn") Digits.Latn else Digits.Fa) }, s.digits, pending) {
                // The chosen id is sent as is; only its label depends on the latn-or-Fa mapping.
                change(SettingsPatch(digits = it))
            }
            // Reuses the players label with the current maximum, stepped within spec.maxPlayers.
            Stepper(stringResource(R.string.players) + " " + s.maxPlayers.fmt(d), s.maxPlayers, spec.maxPlayers, pending) {
                change(SettingsPatch(maxPlayers = it))
            }
        }
        // The note sits outside the settings column, so this 10 dp gap replaces the column's 8 dp
        // spacing above it.
        Gap(10.dp)
        T(stringResource(R.string.leader_phone), KbType.xs, FontWeight.Bold, kb.text2)
    }
}

/** Shows the selected option; OK moves to the next one, wrapping around. */
@Composable
private fun <V> Cycle(options: List<Pair<V, String>>, selected: V, pending: Boolean, onSelect: (V) -> Unit) {
    // An empty list renders nothing, which also keeps the modulo below from dividing by zero.
    if (options.isEmpty()) return
    // at is -1 when selected is not among the options. Example with three options: selected at
    // index 2 gives (2 + 1) % 3 = 0, so OK wraps to the first.
    val at = options.indexOfFirst { it.first == selected }
    // A value outside the options shows as is, and OK then picks the first option.
    KbButton(
        if (at >= 0) options[at].second else selected.toString(),
        { onSelect(options[(at + 1) % options.size].first) },
        Modifier.fillMaxWidth(), Kind.Quiet, enabled = !pending, keepFocus = true, small = true,
    )
}

/** − value +, kept within [range]; a range without a max has no upper stop. */
@Composable
private fun Stepper(label: String, value: Int, range: SettingRange, pending: Boolean, onValue: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Minus is disabled at range.min, so this control never sends a value below it; with min 2
        // and value 2 it is off.
        KbButton("−", { onValue(value - 1) }, kind = Kind.Quiet,
            enabled = !pending && value > range.min, keepFocus = true, small = true)
        // The label takes all the width between the two buttons and is kept to one line.
        T(label, KbType.sm, FontWeight.ExtraBold, modifier = Modifier.weight(1f), maxLines = 1)
        // Example with max 8: at value 7 plus is enabled and sends 8, after which it is disabled;
        // with max null only pending turns it off.
        KbButton("+", { onValue(value + 1) }, kind = Kind.Quiet,
            enabled = !pending && (range.max == null || value < range.max), keepFocus = true, small = true)
    }
}
