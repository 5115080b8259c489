package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Snapshot frame for the host (TV).
 */
@Serializable
data class HostState(
    val sessionId: String,
    val roomName: String? = null,
    val setup: Boolean = false,
    val joinUrl: String = "",
    /** Plain string, one of [PHASE_LOBBY], [PHASE_IN_GAME] or [PHASE_FINISHED]. */
    val phase: String = PHASE_LOBBY,
    val settings: GameSettings = GameSettings(),
    val players: List<PlayerSummary> = emptyList(),
    val leaderId: String? = null,
    @Serializable(with = ViewRoundSerializer::class) val round: ViewRound? = null,
    /** Non-null while the game is paused. */
    val paused: Pause? = null,
    val serverTime: Long = 0L,
    val result: GameResult? = null,
    /** Ids that have answered the current round. */
    val answered: List<String> = emptyList(),
    /** Cards per player id. */
    val timelines: Map<String, List<Card>> = emptyMap(),
    /** Size of the shared draw pile. */
    val drawPileCount: Int = 0,
    /** Audio URL of the current song. */
    val audioUrl: String? = null,
    /** Audio URL of the next song. */
    val nextAudioUrl: String? = null,
    /** Apple Music preview URL. */
    val appleUrl: String? = null,
) {
    /** Player with the given id in [players], or null. */
    fun player(id: String): PlayerSummary? = players.firstOrNull { it.id == id }

    /**
     * These strings are the values of phase as written and read on the wire, so renaming one
     * changes the frame format. Comparisons against them are case-sensitive, and phase accepts any
     * other string unchanged.
     */
    companion object {
        /**
         * This is also the default, so a frame without phase decodes as lobby.
         */
        const val PHASE_LOBBY = "lobby"
        const val PHASE_IN_GAME = "inGame"
        const val PHASE_FINISHED = "finished"
    }
}
