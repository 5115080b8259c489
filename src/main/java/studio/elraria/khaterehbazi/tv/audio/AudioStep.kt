package studio.elraria.khaterehbazi.tv.audio

/**
 * One thing the engine must **do**, as planned by [AudioPlan].
 */
sealed interface AudioStep {
    /**
     * Start playing [url] at [positionMs]. [delayMs] is how long to wait before actually playing.
     */
    data class Play(
        val url: String,
        val round: Int,
        val positionMs: Long,
        val delayMs: Long = 0,
    ) : AudioStep

    /** The host froze the game. */
    data object Pause : AudioStep

    /** The host resumed the game. */
    data object Resume : AudioStep

    /** Fade the round's track out. */
    data object FadeOut : AudioStep

    /**
     * Prepare the next URL without playing it.
     */
    data class Preload(
        val url: String,
    ) : AudioStep

    /** Release the current and preloaded tracks. */
    data object Clear : AudioStep

    /**
     * Play a win-celebration track.
     */
    data class Celebrate(
        val url: String,
    ) : AudioStep

    /**
     * Stop the win-celebration track.
     */
    data object StopCelebration : AudioStep
}
