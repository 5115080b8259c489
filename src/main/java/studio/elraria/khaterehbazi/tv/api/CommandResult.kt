package studio.elraria.khaterehbazi.tv.api

/** The acknowledgement of one room command: accepted, or refused with the server's code. */
sealed interface CommandResult {
    data object Ok : CommandResult
    data class Rejected(val code: String) : CommandResult
}
