/*
 * Plays a demo game to its end through TvTestRig, reading the host state from the controller's ui
 * flow and the screen through the rig's text list. The test starts a room from the landing, waits
 * for four players, starts the game and then loops: wait for a playing round, press reveal, record
 * the outcome, and check the reveal screen until the phase is finished. The first reveal also
 * opens the scoreboard and the correction sheet, and the second skips the next player's turn.
 * After the loop it checks the winner screen, the replay of the last reveal and play again back to
 * the lobby.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.TvTestRig
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.RoundOutcome
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.fmt

/** A demo game played to its end: round, reveal, scoreboard and winner screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class RevealFlowTest {
    private lateinit var rig: TvTestRig

    @After fun tearDown() { if (::rig.isInitialized) rig.close() }

    private fun s(id: Int) = rig.string(id)
    private val room: HostState? get() = rig.vm.controller.ui.value.room?.state
    /**
     * Null until the current round is a Revealed one, so waits on revealed?.number simply keep
     * polling while the round is still playing.
     */
    private val revealed get() = room?.round as? ViewRound.Revealed

    private fun texts() = rig.texts()
    /**
     * has needs a text node equal to the whole string, while shows also matches a string inside a
     * longer text, such as a player name within a guess line.
     */
    private fun has(text: String) = text in texts()
    private fun shows(text: String) = texts().any { text in it }

    @Test fun demoGamePlaysRoundsRevealsAndEndsOnTheWinner() {
        rig = TvTestRig("demo")
        rig.skipSplash()
        rig.waitFor("landing") { shows(s(R.string.landing_start)) }
        rig.click(s(R.string.landing_start))
        rig.waitFor("four players") { room?.players?.size == 4 }
        rig.click(s(R.string.lobby_start))
        rig.waitFor("the awaiting-ready board") { has(s(R.string.ready_title)) }

        val outcomes = mutableListOf<RoundOutcome>()
        while (room?.phase != HostState.PHASE_FINISHED) {
            // Rounds are numbered from one by the outcomes recorded so far; after two reveals this
            // loop waits for round 3.
            val number = outcomes.size + 1
            rig.waitFor("round $number playing") { room?.round is ViewRound.Playing && has(s(R.string.reveal)) }
            rig.click(s(R.string.reveal))
            rig.waitFor("reveal $number") { revealed?.number == number }
            // A snapshot of the reveal taken at once, so the checks below use this round's outcome
            // and answers even if the room moves on.
            val rv = revealed!!
            outcomes += rv.outcome
            // The last reveal ends the game, and the winner screen comes straight away.
            if (room?.phase == HostState.PHASE_FINISHED) break
            rig.waitFor("the reveal screen") { has(s(R.string.guesses)) }
            // The ribbon names the outcome, and the guesses list the other players.
            val ribbon = when (rv.outcome) {
                is RoundOutcome.Stolen -> R.string.ribbon_stolen
                is RoundOutcome.Kept -> R.string.ribbon_kept
                RoundOutcome.Discarded -> R.string.ribbon_discarded
            }
            assertTrue(texts().toString(), has(s(ribbon)))
            // The stealer is the only correct guess, so the plain quote names no one twice.
            if (rv.outcome is RoundOutcome.Stolen) assertTrue(texts().toString(), has(s(R.string.r_steal_quote)))
            // Each answering player's name must appear somewhere on screen; an id the room doesn't
            // know fails on the !! instead.
            rv.answers.forEach { a -> assertTrue(texts().toString(), shows(room!!.player(a.playerId)!!.name)) }
            if (number == 1) checkScoreboardAndOverride()
            // Only tried when the reveal names a next player; a null nextPlayerId leaves nothing
            // to skip.
            if (number == 2 && rv.nextPlayerId != null) {
                val next = rv.nextPlayerId
                val skip = { id: String -> rig.activity.getString(R.string.skip, room!!.player(id)!!.name) }
                rig.click(skip(next!!))
                // The skip counts only once the next player has changed to another non-null id and
                // that player's own skip button is shown.
                rig.waitFor("next turn skipped") { revealed?.nextPlayerId.let { it != next && it != null && has(skip(it)) } }
                val to = revealed!!.nextPlayerId
                rig.waitFor("round 3") { room?.round.let { it != null && it.number == 3 } }
                // The player the skip moved to must be the one playing round 3.
                assertEquals(to, room!!.round!!.activePlayerId)
            }
        }
        // Odd rounds are discarded and even ones stolen when the reveal comes before a placement.
        assertTrue(outcomes.toString(), outcomes[0] == RoundOutcome.Discarded && outcomes[1] is RoundOutcome.Stolen)

        rig.waitFor("the winner") { has(s(R.string.reveal_winner)) && shows(s(R.string.win_again)) }
        // With several winner ids, only the first is checked on screen.
        val winner = room!!.player(room!!.result!!.winnerIds.first())!!
        assertTrue(shows(winner.name))
        // Back to the last reveal, then back to the winner.
        rig.click(s(R.string.reveal_replay))
        rig.waitFor("the last reveal") { has(s(R.string.back_to_winner)) }
        rig.click(s(R.string.back_to_winner))
        rig.waitFor("the winner again") { has(s(R.string.reveal_winner)) }
        rig.click(s(R.string.win_again))
        rig.waitFor("the lobby after play again") { room?.phase == HostState.PHASE_LOBBY }
        // Play again resets every player's cards, so the sum over all players is zero.
        assertEquals(0, room!!.players.sumOf { it.cardsCount })
    }

    /** Scores drill-down (Back closes it before anything else), then the correction sheet. */
    private fun checkScoreboardAndOverride() {
        // The goal line is built the way the board shows it, with the target card count formatted
        // using Digits.Fa, so has() can match it exactly.
        val goal = rig.activity.getString(R.string.board_goal, room!!.settings.targetCards.fmt(Digits.Fa))
        rig.click(s(R.string.board))
        rig.waitFor("the scoreboard") { has(goal) }
        // The disconnected fourth player is listed as left.
        assertTrue(has(s(R.string.board_left)))
        // press returns whether the key was handled; the checks below prove that Back closed the
        // scoreboard and did not open the exit dialog.
        assertTrue(rig.press(KeyEvent.KEYCODE_BACK))
        rig.waitFor("the reveal again") { has(s(R.string.guesses)) }
        assertFalse(has(goal))
        assertFalse(shows(s(R.string.exit_title)))

        rig.click(s(R.string.override))
        rig.waitFor("the correction sheet") { has(s(R.string.override_title)) }
        // Saved so the outcome can be compared after confirming the sheet without changing the
        // pick.
        val before = revealed!!.outcome
        rig.click(s(R.string.confirm))
        rig.waitFor("the overridden reveal") { revealed?.overridden == true && shows(s(R.string.overridden)) }
        assertFalse(has(s(R.string.override_title)))
        // Confirming the judged pick keeps the outcome.
        assertEquals(before, revealed!!.outcome)
    }
}
