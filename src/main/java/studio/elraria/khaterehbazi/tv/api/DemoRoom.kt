/*
 * Runs a whole game on the device behind RoomConnection, scripted by coroutines instead of a
 * server. Every change goes through publish, which stamps the time and emits a complete HostState
 * snapshot on a replaying shared flow. begin plays an optional setup script and then the players
 * joining. The Start command deals hands and calls playRound, which acts out one turn and calls
 * reveal; reveal then either schedules the next playRound or ends the game. Script coroutines and
 * commands share state, deck, pending and job, all on one single-threaded dispatcher, so after
 * each wait the script rechecks the round and stops if a command has moved it on.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Offline room that plays a simulated game on the device.
 *
 * It keeps its own copy of the host state and publishes complete snapshots;
 * each publish restamps serverTime with device time.
 */
class DemoRoom(
    code: String,
    roomName: String?,
    settings: GameSettings,
    private val speed: Long,
    private val full: Boolean,
    private val setup: Boolean = false,
    audioUrl: String? = null,
    private val scenes: Boolean = false,
) : RoomConnection {

    /**
     * Replay of one hands the latest snapshot to each new collector; tryEmit never suspends and
     * returns false, delivering nothing, when a slow collector has filled the extra buffer of 16,
     * so that collector next sees a later full snapshot.
     */
    private val flow = MutableSharedFlow<RoomEvent>(
        replay = 1,
        extraBufferCapacity = 16,
    )

    override val events: Flow<RoomEvent> = flow

    /**
     * Callers can read this, but only publish assigns it, so every change carries a fresh
     * serverTime.
     */
    var state = HostState(
        sessionId = code,
        roomName = roomName,
        setup = setup,
        joinUrl = "https://room.example/" + code,
        settings = settings,
        serverTime = now(),
        audioUrl = audioUrl,
    )
        private set
    // The script and the commands change state on this one thread, so no read-copy-publish is lost.
    private val confined = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed script coroutine from cancelling the scope, and confined puts
     * every script step on the same thread as command.
     */
    private val scope = CoroutineScope(SupervisorJob() + confined)
    /**
     * The running script coroutine; it is cancelled before a new one replaces it.
     */
    private var job: Job? = null
    /**
     * Card drawn by playRound for the round in play; reveal does nothing without it.
     */
    private var pending: Card? = null

    private val names = if (full) FULL_NAMES else listOf("مریم", "Arash", "نیلوفر", "کیان", "سارا")
    /**
     * Scenes keep their given order; otherwise SAMPLE_CARDS are shuffled and, in full mode,
     * FILLER_CARDS are appended after them unshuffled.
     */
    private fun newDeck() = if (scenes) SAMPLE_SCENES else SAMPLE_CARDS.shuffled() + if (full) FILLER_CARDS else emptyList()
    /**
     * Cards are always taken from index 0, so the front of this list is the top of the draw pile.
     */
    private val deck = newDeck().toMutableList()

    private fun now(): Long = System.currentTimeMillis()

    private fun publish(next: HostState) {
        state = next.copy(serverTime = now())
        flow.tryEmit(RoomEvent.State(state))
    }

    fun begin() {
        // Republishing first gives collectors a fresh snapshot even if the script is already
        // running; the job check keeps a second call from starting it twice.
        publish(state)
        if (job != null) return
        job = scope.launch {
            if (state.setup) {
                // Every scripted wait is divided by speed, so speed 5 turns 2500 ms into 500 ms; a
                // speed of zero would make the division throw.
                delay(2500L / speed)
                publish(state.copy(
                    players = listOf(PlayerSummary("p1", names[0])),
                    leaderId = "p1",
                ))
                delay(2500L / speed)
                publish(state.copy(
                    settings = if (scenes) state.settings else state.settings.copy(deck = "pop", roundTimerSec = 45),
                ))
                delay(1500L / speed)
                publish(state.copy(roomName = "شب یلدا"))
                delay(2500L / speed)
                publish(state.copy(setup = false))
            }
            val roster = if (full) names else names.take(4)
            for ((index, name) in roster.withIndex()) {
                // Skipping by name keeps the setup script's first player from joining twice; ids
                // follow the roster index, so that player stays p1.
                if (state.players.any { it.name == name }) continue
                // Players join one at a time, spaced out.
                delay(if (full) 100L else 1500L / speed)
                val id = "p${index + 1}"
                // The fourth roster entry, index 3, joins shown as disconnected.
                val player = PlayerSummary(id, name, connected = index != 3)
                publish(state.copy(
                    players = state.players + player,
                    leaderId = state.leaderId ?: id,
                ))
            }
        }
    }

    fun stop() {
        // Cancelling the scope's supervisor job cancels every coroutine launched in it, including
        // the current job.
        scope.coroutineContext[Job]?.cancel()
    }

    /**
     * Switching to confined makes each command run between script steps, never in the middle of
     * one.
     */
    override suspend fun command(command: Command): CommandResult = withContext(confined) {
        when (command) {
            Command.Start -> {
                if (state.phase != HostState.PHASE_LOBBY) return@withContext CommandResult.Rejected("wrongPhase")
                if (state.players.size < 2) return@withContext CommandResult.Rejected("notEnoughPlayers")
                // Full mode deals nine cards each, so three players take 27 from the top of the
                // deck; each hand is sorted by year in the chosen calendar.
                val each = if (full) 9 else 1
                val calendar = state.settings.calendar
                val timelines = state.players.associate { player ->
                    player.id to List(each) { deck.removeAt(0) }.sortedBy { it.year(calendar) }
                }
                publish(
                    state.copy(
                        phase = HostState.PHASE_IN_GAME,
                        players = state.players.map { it.copy(cardsCount = each) },
                        round = ViewRound.AwaitingReady(1, state.players.first().id),
                        timelines = timelines,
                        drawPileCount = deck.size,
                    )
                )
                playRound()
            }
            is Command.Kick -> {
                // Only the player list and leader change; the kicked player's timeline stays in
                // timelines.
                val players = state.players.filterNot { it.id == command.playerId }
                // A kicked leader hands the lead to the first player left.
                publish(state.copy(players = players, leaderId = if (state.leaderId == command.playerId) players.firstOrNull()?.id else state.leaderId))
            }
            is Command.UpdateSettings -> {
                val s = state.settings
                // A null field in the command leaves the current value, so only the fields sent
                // are changed.
                val c = command.settings
                publish(
                    state.copy(
                        settings = s.copy(
                            deck = c.deck ?: s.deck,
                            targetCards = c.targetCards ?: s.targetCards,
                            calendar = c.calendar ?: s.calendar,
                            maxPlayers = c.maxPlayers ?: s.maxPlayers,
                            roundTimerSec = c.roundTimerSec ?: s.roundTimerSec,
                            digits = c.digits ?: s.digits,
                        ),
                    )
                )
            }
            Command.Reveal -> reveal()
            Command.PauseGame -> publish(state.copy(paused = Pause(since = now())))
            Command.ResumeGame -> {
                // Slide the deadline out by the paused span — otherwise the
                // countdown resumes far into overtime.
                val round = state.round
                val shifted = if (round is ViewRound.Playing && round.timer != null && state.paused != null) {
                    // Paused at 10_000 and resumed at 16_000, a deadline of 40_000 becomes 46_000.
                    round.copy(timer = round.timer.copy(endsAt = round.timer.endsAt + (now() - state.paused!!.since)))
                } else round
                publish(state.copy(round = shifted, paused = null))
            }
            Command.SkipTurn -> {
                // Skipping is refused while a card is being placed; with no round or any other
                // round it changes nothing and still answers Ok.
                if (state.round is ViewRound.Playing) return@withContext CommandResult.Rejected("wrongPhase")
                val ids = state.players.map { it.id }
                val round = state.round
                if (round is ViewRound.AwaitingReady) {
                    // after wraps, so with p1, p2, p3 skipping p3 gives p1; an id not in the list
                    // gives index -1 + 1 = 0, the first player.
                    publish(state.copy(round = round.copy(activePlayerId = after(ids, round.activePlayerId))))
                } else if (round is ViewRound.Revealed) {
                    // During a reveal the next player moves on from nextPlayerId, or from the
                    // active player when none is set; reveal's follow-up reads this field when it
                    // deals the next round.
                    publish(state.copy(round = round.copy(nextPlayerId = after(ids, round.nextPlayerId ?: round.activePlayerId))))
                }
            }
            Command.PlayAgain -> {
                // Stops any running round script or pending next-round deal before the table
                // resets.
                job?.cancel()
                // A new game starts from a full deck again.
                deck.clear()
                deck.addAll(newDeck())
                publish(
                    state.copy(
                        phase = HostState.PHASE_LOBBY,
                        players = state.players.map { it.copy(cardsCount = 0, captured = 0) },
                        round = null,
                        result = null,
                        timelines = emptyMap(),
                        drawPileCount = deck.size,
                    )
                )
            }
            is Command.Override -> {
                val round = state.round as? ViewRound.Revealed ?: return@withContext CommandResult.Rejected("wrongPhase")
                // Null cardTo keeps the outcome and only recounts; discard drops the card; the
                // active player's id keeps it; any other id is a steal by that player.
                val outcome = when (val to = command.cardTo) {
                    null -> round.outcome
                    "discard" -> RoundOutcome.Discarded
                    round.activePlayerId -> RoundOutcome.Kept(to)
                    else -> RoundOutcome.Stolen(to)
                }
                // The card moves to whoever takes it now, and the counts follow.
                val calendar = state.settings.calendar
                // Taking the card out of every timeline first lets the move work whichever
                // timeline held it.
                val timelines = state.timelines.mapValues { (_, cards) -> cards.filterNot { it.id == round.card.id } }.toMutableMap()
                outcome.winner?.let { w -> timelines[w] = (timelines[w].orEmpty() + round.card).sortedBy { it.year(calendar) } }
                val was = (round.outcome as? RoundOutcome.Stolen)?.playerId
                val stealer = (outcome as? RoundOutcome.Stolen)?.playerId
                val players = state.players.map {
                    // Stolen by p2 and overridden to p3, p2's captured drops by one and p3's rises
                    // by one; an override to Kept or Discarded only undoes the old steal.
                    val captured = it.captured - (if (it.id == was) 1 else 0) + (if (it.id == stealer) 1 else 0)
                    it.copy(cardsCount = timelines[it.id]?.size ?: 0, captured = captured)
                }
                publish(state.copy(round = round.copy(outcome = outcome, overridden = true), timelines = timelines, players = players))
            }
        }
        CommandResult.Ok
    }

    // The id that follows the given one, wrapping around.
    private fun after(ids: List<String>, id: String): String = ids[(ids.indexOf(id) + 1).mod(ids.size)]

    // A scripted wait that counts only unpaused time, so a paused game holds still.
    private suspend fun hold(ms: Long) {
        // The scaled wait runs first; only after it does the loop poll every PAUSE_POLL_MS until
        // the game resumes.
        delay(ms / speed)
        while (state.paused != null) delay(PAUSE_POLL_MS)
    }

    private fun playRound() {
        // When reveal's follow-up calls this, job is the caller itself; cancelling it does not
        // stop the steps below, which don't suspend, and the new coroutine belongs to the scope,
        // not to the cancelled one.
        job?.cancel()
        job = scope.launch {
            hold(3000L)
            // If a command has moved the round on during the wait, this script ends.
            val round = state.round as? ViewRound.AwaitingReady ?: return@launch
            val card = deck.removeAt(0)
            val startedAt = now()
            // In scenes mode the timer starts after a short lead-in.
            val lead = if (scenes) 1500L else 0L
            val seconds = state.settings.roundTimerSec
            // With 45 seconds in scenes mode the deadline is startedAt + 46_500; zero or fewer
            // seconds means no timer.
            val timer = if (seconds > 0) RoundTimer(seconds, startedAt + lead + seconds * 1000L) else null
            publish(
                state.copy(
                    round = ViewRound.Playing(round.number, round.activePlayerId, startedAt, timer),
                    drawPileCount = deck.size,
                )
            )
            // Set with no suspension after the publish, so no command can see the Playing round
            // without its card.
            pending = card
            val others = state.players.filterNot { it.id == round.activePlayerId }
            // The active player's marker visits slot 0 and then slot 1 unlocked, each other player
            // then answers, and slot 1 is locked in last.
            for (index in 0..1) {
                hold(2000L)
                // Each recheck ends the script if a Reveal command has already left the Playing
                // round.
                val playing = state.round as? ViewRound.Playing ?: return@launch
                publish(state.copy(round = playing.copy(activePlacement = ActivePlacement(index, false))))
            }
            for (p in others) {
                hold(1500L)
                publish(state.copy(answered = state.answered + p.id))
            }
            hold(1000L)
            val playing = state.round as? ViewRound.Playing ?: return@launch
            publish(state.copy(round = playing.copy(activePlacement = ActivePlacement(1, true))))
            hold(1500L)
            reveal()
        }
    }

    private fun reveal() {
        val round = state.round as? ViewRound.Playing ?: return
        val card = pending ?: return
        // Stops the script so it can't reveal again; when the script itself called reveal, the
        // rest still runs because nothing here suspends.
        job?.cancel()

        val active = round.activePlayerId
        val others = state.players.filterNot { it.id == active }
        val timeline = state.timelines[active].orEmpty()
        val calendar = state.settings.calendar

        val slot = round.activePlacement.slot
        // With years 1980 and 2000 on the timeline and slot 1, the bounds are 1980 and 2000, so a
        // 1995 card is correct, and so is one equal to a bound; slot 0 has no lower bound and a
        // slot past the end has no upper bound.
        val correct = slot != null && round.activePlacement.lockedIn && run {
            val year = card.year(calendar)
            val lower = timeline.getOrNull(slot - 1)?.year(calendar) ?: Int.MIN_VALUE
            val upper = timeline.getOrNull(slot)?.year(calendar) ?: Int.MAX_VALUE
            year in lower..upper
        }
        // On even rounds a missed placement is stolen by the first other player.
        val steal = !correct && others.firstOrNull() != null && round.number % 2 == 0
        // The first other player always sends a steal answer, with the exact year when the steal
        // succeeds and three years early otherwise, 9 seconds in; the rest pass 12 seconds in, and
        // the third other player's pass is marked automatic.
        val answers = others.mapIndexed { index, p ->
            if (index == 0) {
                JudgedAnswer.Steal(
                    p.id,
                    card.id + "-t",
                    card.year(calendar) - if (steal) 0 else 3,
                    round.startedAt + 9_000L,
                    true,
                    steal,
                    steal,
                )
            } else {
                JudgedAnswer.Pass(p.id, at = round.startedAt + 12_000L, auto = index == 2)
            }
        }

        // A correct placement wins over a steal, and a steal over a discard.
        val outcome = when {
            correct -> RoundOutcome.Kept(playerId = active)
            steal -> RoundOutcome.Stolen(playerId = others.first().id)
            else -> RoundOutcome.Discarded
        }

        // Apply to the tabletop so the feed shows the player with one more card.
        val timelines = state.timelines.toMutableMap()
        outcome.winner?.let { w ->
            timelines[w] = ((timelines[w] ?: emptyList()) + card).sortedBy { it.year(calendar) }
        }
        // Card counts are recounted from the timelines. A player with no timeline shows 0. A steal
        // adds to the stealer's captured count.
        val stealer = (outcome as? RoundOutcome.Stolen)?.playerId
        val players = state.players.map {
            it.copy(cardsCount = timelines[it.id]?.size ?: 0, captured = it.captured + if (it.id == stealer) 1 else 0)
        }
        val following = after(players.map { it.id }, active)
        // With targetCards 10, any player whose timeline now holds 10 or more cards ends the game.
        val finisher = players.filter { it.cardsCount >= state.settings.targetCards }

        // nextPlayerId stays null once someone has finished, because no next round follows.
        val revealed = ViewRound.Revealed(
            round.number,
            active,
            card,
            null,
            round.startedAt,
            now(),
            slot?.takeIf { round.activePlacement.lockedIn }?.let { Placement(it, correct) },
            answers,
            outcome,
            nextPlayerId = if (finisher.isEmpty()) following else null,
            names = mapOf(card.id + "-t" to NameLabel(card.titleFa, card.titleEn)),
        )

        // Play goes on only while nobody has reached the target and cards remain to draw.
        if (finisher.isEmpty() && deck.isNotEmpty()) {
            // Show the reveal for a while, then deal the next round.
            publish(state.copy(round = revealed, timelines = timelines, players = players, answered = emptyList()))
            job = scope.launch {
                hold(9_000L)
                // A turn skipped during the reveal moved nextPlayerId on.
                val next = (state.round as? ViewRound.Revealed)?.nextPlayerId ?: following
                publish(state.copy(round = ViewRound.AwaitingReady(round.number + 1, next)))
                playRound()
            }
            return
        }

        // If the deck ran out with no finisher, every player is listed as a winner with
        // deckExhausted; otherwise only the finishers win, with targetReached.
        val winners = if (finisher.isEmpty()) players else finisher
        val result = GameResult(winners.map { it.id }, if (finisher.isEmpty()) "deckExhausted" else "targetReached")
        publish(
            state.copy(
                round = revealed,
                players = players,
                timelines = timelines,
                phase = HostState.PHASE_FINISHED,
                result = result,
                answered = emptyList(),
            )
        )
    }

    /**
     * Nothing is released here; the script is cancelled by stop.
     */
    override fun close() {}

    private companion object {
        const val PAUSE_POLL_MS = 100L
    }
}
