package studio.elraria.khaterehbazi.tv.audio

import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.ViewRound

/**
 * Turns successive [HostState]s into the music engine's instructions.
 *
 * Kept a pure class — plans out of states, no `Context`, no `AudioManager`, no coroutines.
 *
 * @param random Source for the win-track pick.
 */
class AudioPlan(private val random: () -> Double = Math::random) {
    /** Number of the round whose track is playing. */
    private var playingRound: Int? = null
    private var preloaded: String? = null

    /** Win track currently celebrating; keeps it from restarting on every finished snapshot. */
    private var celebrating: String? = null
    /**
     * Kept across reset() and leave(), so the next game's pick also avoids this track.
     */
    private var lastWin: String? = null

    /** Paused by the host's game-freeze rather than by the viewer. */
    private var pausedByGame = false

    /** Forget the round and preload state. */
    fun reset() {
        playingRound = null
        preloaded = null
        pausedByGame = false
        // `celebrating` survives: it is cleared by [leave] or when the room leaves the finished phase.
    }

    /**
     * Stop whatever is playing and forget all state, including an in-flight win celebration.
     */
    fun leave(): List<AudioStep> {
        val steps =
            when {
                // A celebration emits only StopCelebration, with no Clear, even when a round or
                // preload is held.
                celebrating != null -> listOf(AudioStep.StopCelebration)
                playingRound != null || preloaded != null -> listOf(AudioStep.Clear)
                else -> emptyList()
            }
        // Cleared here because reset() leaves celebrating untouched.
        celebrating = null
        reset()
        return steps
    }

    /**
     * Advance the engine for [state].
     *
     * @param positionMs Playback offset into the round's track; a negative value delays the start.
     * @param userPaused The viewer paused playback, so a game freeze adds no extra pause.
     */
    fun next(
        state: HostState,
        positionMs: Long,
        userPaused: Boolean,
        winTracks: List<String> = emptyList(),
    ): List<AudioStep> {
        val steps = mutableListOf<AudioStep>()
        val finished = state.phase == HostState.PHASE_FINISHED

        // Leaving the finished phase stops the win track.
        if (!finished && celebrating != null) {
            steps += AudioStep.StopCelebration
            celebrating = null
        }

        if (finished || state.phase == HostState.PHASE_LOBBY) {
            if (playingRound != null || finished) {
                // Clear stops both players, so it is skipped while the win track celebrates.
                if (celebrating == null && (playingRound != null || preloaded != null)) steps += AudioStep.Clear
                reset()
            }
            // celebrating survives reset(), so repeated finished snapshots do not restart the win
            // track.
            if (finished && celebrating == null && state.result != null) {
                pickWin(winTracks)?.let { win ->
                    celebrating = win
                    lastWin = win
                    steps += AudioStep.Celebrate(win)
                }
            }
            // Runs after reset(), which clears preloaded, so this preload is both emitted and
            // remembered.
            state.nextAudioUrl?.let { preload(it, steps) }
            return steps
        }

        val current = state.round

        if (current is ViewRound.Playing) {
            val audioUrl = state.audioUrl
            // With no audioUrl, no track starts, and only the pause logic runs.
            if (audioUrl != null && (playingRound == null || playingRound != current.number)) {
                // A new round starts its track from the host's position.
                playingRound = current.number
                pausedByGame = false
                preloaded = null
                // A negative offset becomes a delay. -1500 gives position 0 with a delay of 1500,
                // and 2000 gives position 2000 with no delay.
                steps += AudioStep.Play(audioUrl, current.number, positionMs.coerceAtLeast(0), (-positionMs).coerceAtLeast(0))
                // A round started during a freeze starts paused.
                if (state.paused != null) {
                    pausedByGame = true
                    steps += AudioStep.Pause
                }
                return steps
            }
            when {
                // The host froze the game.
                state.paused != null && !pausedByGame && !userPaused -> {
                    pausedByGame = true
                    steps += AudioStep.Pause
                }

                // The host resumed.
                state.paused == null && pausedByGame -> {
                    pausedByGame = false
                    steps += AudioStep.Resume
                }

                else -> Unit
            }
        } else {
            // Any other round state: fade out the round's track.
            if (playingRound != null) {
                steps += AudioStep.FadeOut
                playingRound = null
                pausedByGame = false
                // `preloaded` survives for the next round.
            }
            state.nextAudioUrl?.let { preload(it, steps) }
        }

        return steps
    }

    /**
     * Pick a win track from the pool, avoiding the previous one when there is a choice.
     */
    private fun pickWin(tracks: List<String>): String? {
        // A single track may repeat. If every entry equals lastWin, no candidate remains and no
        // celebration starts.
        val candidates = if (tracks.size > 1) tracks.filterNot { it == lastWin } else tracks
        if (candidates.isEmpty()) return null
        // Clamps a random value of 1.0 or more; with 3 candidates, 0.5 gives index 1 and 1.0 gives
        // 3, clamped to 2.
        val index = (random() * candidates.size).toInt().coerceIn(0, candidates.size - 1)
        return candidates[index]
    }

    /** Plan a preload, skipping a URL that is already preloaded. */
    private fun preload(
        url: String,
        steps: MutableList<AudioStep>,
    ) {
        if (url == preloaded) return
        preloaded = url
        steps += AudioStep.Preload(url)
    }
}
