package studio.elraria.khaterehbazi.tv.api

/**
 * Sealed, so every `when` over commands can be exhaustive and must be updated for each kind added
 * here.
 */
sealed interface Command {
    data object Start : Command
    data object Reveal : Command
    data object SkipTurn : Command
    data object PauseGame : Command
    data object ResumeGame : Command
    data object PlayAgain : Command
    data class Kick(val playerId: String) : Command
    data class UpdateSettings(val settings: SettingsPatch) : Command

    /** Swap the current card and/or restrict answerers
     *  to a subset of player ids. */
    data class Override(
        val cardTo: String? = null,
        val acceptGuessesFrom: List<String>? = null,
    ) : Command
}
