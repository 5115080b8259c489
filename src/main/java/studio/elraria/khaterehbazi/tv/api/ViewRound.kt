package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * The active round as seen by viewers.
 *
 * Per-phase fields: `card` lives only in `Revealed`; `timer` is present only in `Playing`;
 * `startedAt` is present from `Playing` on; `placement` and `outcome` are carried by `Revealed`.
 * Id fields are paired with presentable labels via [Revealed.names] (see [NameLabel]).
 *
 * Serialization of the interface goes through [ViewRoundSerializer].
 */
@Serializable(with = ViewRoundSerializer::class)
sealed interface ViewRound {
    /**
     * Every variant carries number and activePlayerId, so callers can read them without first
     * matching on the phase.
     */
    val number: Int
    val activePlayerId: String

    @Serializable
    data class AwaitingReady(
        override val number: Int,
        override val activePlayerId: String,
    ) : ViewRound

    /**
     * startedAt has no default here, so every Playing value carries a start time; Revealed instead
     * falls back to 0 for both timestamps.
     */
    @Serializable
    data class Playing(
        override val number: Int,
        override val activePlayerId: String,
        val startedAt: Long,
        val timer: RoundTimer? = null,
        val activePlacement: ActivePlacement = ActivePlacement(),
        val playedMs: Long? = null,
    ) : ViewRound

    /**
     * Of all the variants, only Revealed carries the card, so it is absent from earlier phases.
     */
    @Serializable
    data class Revealed(
        override val number: Int,
        override val activePlayerId: String,
        val card: Card,
        val cover: CoverRef? = null,
        val startedAt: Long = 0,
        val revealedAt: Long = 0,
        val placement: Placement? = null,
        val answers: List<JudgedAnswer> = emptyList(),
        val outcome: RoundOutcome = RoundOutcome.Discarded,
        val overridden: Boolean = false,
        val nextPlayerId: String? = null,
        val names: Map<String, NameLabel> = emptyMap(),
    ) : ViewRound

    /** Fallback variant whose fields all have defaults. */
    @Serializable
    data class Unknown(
        override val number: Int = 0,
        override val activePlayerId: String = "",
    ) : ViewRound
}
