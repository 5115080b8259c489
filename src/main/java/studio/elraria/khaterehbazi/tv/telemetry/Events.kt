package studio.elraria.khaterehbazi.tv.telemetry

import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.Command
import java.io.InterruptedIOException

/**
 * Capture names for the TV's own events, and the bounded values sent with them.
 */
object Events {
    const val UPDATE_REQUESTED = "app_update_requested"

    const val ROOM_CREATED = "game_room_created"
    /**
     * Its reason comes from createFailure. A 503 gives http_503, and an InterruptedIOException
     * gives timeout. Any other unreachable cause gives unreachable.
     */
    const val ROOM_CREATE_FAILED = "game_room_create_failed"
    const val ROOM_EXITED = "game_room_exited"

    const val CONTROL_REQUESTED = "game_control_requested"
    const val CONTROL_REJECTED = "game_control_rejected"

    /**
     * Maps an [ApiResult] to a bounded failure reason string for [ROOM_CREATE_FAILED], or null on
     * success.
     */
    fun createFailure(result: ApiResult<*>): String? = when (result) {
        is ApiResult.Ok -> null
        is ApiResult.Failed -> "http_${result.status}"
        is ApiResult.Unreachable -> if (result.cause is InterruptedIOException) "timeout" else "unreachable"
    }

    /** A stable snake_case name for a host-remote command, bounded to the sealed set. */
    fun control(command: Command): String = when (command) {
        is Command.UpdateSettings -> "update_settings"
        is Command.Kick -> "kick_player"
        // Objects are matched by equality and data types with is. With no else branch, a new
        // Command has to be named here before this compiles.
        Command.Start -> "start_game"
        Command.Reveal -> "reveal_round"
        is Command.Override -> "override_round"
        Command.PauseGame -> "pause_game"
        Command.ResumeGame -> "resume_game"
        Command.SkipTurn -> "skip_turn"
        Command.PlayAgain -> "play_again"
    }
}
