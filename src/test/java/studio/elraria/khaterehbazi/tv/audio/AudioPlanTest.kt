/*
 * Checks that AudioPlan, on a finished snapshot with winners, celebrates with the win track and
 * preloads the next audio, and that a later finished snapshot leaves that track alone.
 */
package studio.elraria.khaterehbazi.tv.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import studio.elraria.khaterehbazi.tv.api.GameResult
import studio.elraria.khaterehbazi.tv.api.HostState

class AudioPlanTest {
    @Test fun laterFinishedSnapshotsLeaveTheWinTrackPlaying() {
        val plan = AudioPlan { 0.0 }
        val wins = listOf("/win.mp3")
        val finished = HostState("R1", phase = HostState.PHASE_FINISHED, result = GameResult(listOf("p1")), nextAudioUrl = "/next.mp3")
        assertEquals(listOf(AudioStep.Celebrate("/win.mp3"), AudioStep.Preload("/next.mp3")), plan.next(finished, 0L, false, wins))
        // Only serverTime differs here, so a repeat of the finished state must not yield a Clear
        // step.
        assertFalse(AudioStep.Clear in plan.next(finished.copy(serverTime = 1L), 0L, false, wins))
    }
}
