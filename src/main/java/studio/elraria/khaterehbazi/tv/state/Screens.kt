package studio.elraria.khaterehbazi.tv.state

import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.PlayerSummary
import studio.elraria.khaterehbazi.tv.api.ViewRound.AwaitingReady
import studio.elraria.khaterehbazi.tv.api.ViewRound.Playing
import studio.elraria.khaterehbazi.tv.api.ViewRound.Revealed
import studio.elraria.khaterehbazi.tv.api.ViewRound.Unknown

/**
 * Key built from the phase, the round variant and the round number, so it changes
 * whenever a takeover should remount (e.g. revealed round 2 vs revealed round 3).
 */
fun screenKey(state: HostState?): String {
    if (state == null) return ""
    val round = state.round
    val kind = when (round) {
        null -> "-"
        is AwaitingReady -> "awaitingReady"
        is Playing -> "playing"
        is Revealed -> "revealed"
        is Unknown -> "unknown"
    }
    // A missing round gives number 0, so a null round and round 0 differ only by the "-" kind.
    return "${state.phase}:$kind:${round?.number ?: 0}"
}

/**
 * Which full-screen takeover to show, derived from host state and local toggles.
 * `windingDown`, when non-null, is a round that ended but is still shown winding down.
 */
fun hostScreen(state: HostState, toggles: LocalToggles, windingDown: Playing?): HostScreen {
    if (state.phase == HostState.PHASE_LOBBY) return if (state.setup) HostScreen.Setup else HostScreen.Lobby
    val round = state.round
    // Checked before windingDown, so a live round always replaces one still winding down.
    if (state.phase == HostState.PHASE_IN_GAME && (round is AwaitingReady || round is Playing)) {
        return HostScreen.Round(round, false)
    }
    // Ahead of Winner and Scoreboard, so a just-ended round finishes winding down first.
    if (windingDown != null) return HostScreen.Round(windingDown, true)
    // With showFinalReveal set, a finished game falls through to Scoreboard or Reveal.
    if (state.phase == HostState.PHASE_FINISHED && !toggles.showFinalReveal) return HostScreen.Winner
    return when {
        toggles.showScores -> HostScreen.Scoreboard
        round is Revealed -> HostScreen.Reveal(round)
        else -> HostScreen.Other
    }
}

/**
 * Whole seconds left on the playing round's timer, rounded up and capped at the
 * timer's total; the snapshot's age only counts while not paused. null outside a timer.
 */
fun secondsLeft(state: HostState, receivedAtMs: Long, nowMs: Long): Int? {
    val round = state.round as? Playing ?: return null
    val timer = round.timer ?: return null
    val age = if (state.paused != null) 0L else (nowMs - receivedAtMs).coerceAtLeast(0L)
    // While paused the reference is the pause moment, not serverTime.
    val msLeft = (timer.endsAt - (state.paused?.since ?: state.serverTime) - age).coerceAtLeast(0L)
    // Rounded up: 1 ms left shows 1, 1000 shows 1, 1001 shows 2.
    return ((msLeft + 999) / 1000).toInt().coerceAtMost(timer.totalSec)
}

/**
 * Where the song is, for the playback card: extrapolated from the reported played
 * position, else from the round timer, else from the round start.
 */
fun songPositionMs(
    state: HostState,
    receivedAtMs: Long,
    nowMs: Long,
    clipMs: Long? = null,
    leadInMs: Long = 0L,
): Long {
    val round = state.round as? Playing ?: return 0L
    val frozenAt = state.paused?.since
    val frozen = frozenAt != null
    // The snapshot's age must not accrue while paused.
    val age = if (frozen) 0L else (nowMs - receivedAtMs).coerceAtLeast(0L)
    val timer = round.timer
    val raw = when {
        round.playedMs != null -> round.playedMs + age - leadInMs
        timer != null -> {
            // Time already used: totalSec 30 with endsAt 12000 ms after the reference gives 18000.
            // While paused the reference is the pause moment, not serverTime.
            val elapsed = timer.totalSec * 1000L - (timer.endsAt - (frozenAt ?: state.serverTime))
            elapsed + age
        }
        else ->
            if (frozenAt != null) frozenAt - round.startedAt - leadInMs
            else state.serverTime - round.startedAt + age - leadInMs
    }
    // Held between -leadInMs and one second before the clip end.
    return raw.coerceIn(-leadInMs, clipMs?.let { (it - 1000L).coerceAtLeast(0L) } ?: Long.MAX_VALUE)
}

/**
 * Ranks players by `cardsCount`, descending; ranks are positions in that order,
 * with ties sharing the rank of the first player in the group.
 */
fun ranked(players: List<PlayerSummary>): List<Pair<PlayerSummary, Int>> {
    val ordered = players.sortedByDescending { it.cardsCount }
    var rank = 0
    // Starts at -1 so the first player opens rank 1 for any non-negative count.
    var lastCount = -1
    // Counts 5, 5, 3 give ranks 1, 1, 3.
    return ordered.mapIndexed { i, player ->
        if (player.cardsCount != lastCount) {
            lastCount = player.cardsCount
            rank = i + 1
        }
        player to rank
    }
}

/** Players still missing before the game can start; null once the minimum is met. */
fun playersMissing(count: Int, min: Int = 2): Int? = if (count >= min) null else min - count

/** Join-stage grid: two columns up to four players, three beyond. */
fun seatColumns(count: Int): Int = if (count <= 4) 2 else 3
