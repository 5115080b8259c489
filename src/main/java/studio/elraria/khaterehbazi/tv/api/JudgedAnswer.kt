package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Outcome of judging a player's turn: either a steal attempt (answered
 * correctly or wrongly) or a pass.
 *
 * A Pass carries only playerId/at/auto; every Steal-side field beyond
 * playerId has a default.
 */
@Serializable(with = JudgedAnswerSerializer::class)
sealed interface JudgedAnswer {
    val playerId: String
    val at: Long
    val correct: Boolean

    /**
     * Every field except playerId has a default, so a Steal can be built or decoded from playerId
     * alone.
     */
    @Serializable
    data class Steal(
        override val playerId: String,
        val nameId: String? = null,
        val year: Int = 0,
        override val at: Long = 0L,
        val nameOk: Boolean = false,
        val yearOk: Boolean = false,
        override val correct: Boolean = false,
        val nameId2: String? = null,
        val missing: List<String>? = null,
    ) : JudgedAnswer

    @Serializable
    data class Pass(
        override val playerId: String,
        override val at: Long = 0L,
        val auto: Boolean = false,
    ) : JudgedAnswer {
        /**
         * A pass never counts as correct, so this value is fixed here rather than taken as a
         * constructor parameter.
         */
        override val correct: Boolean get() = false
    }
}
