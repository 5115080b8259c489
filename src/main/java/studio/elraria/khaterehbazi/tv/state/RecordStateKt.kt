@file:JvmName("RecordStateKt")

package studio.elraria.khaterehbazi.tv.state

fun recordState(
    roundPlaying: Boolean,
    stopping: Boolean,
    audioPlaying: Boolean,
    audioEnded: Boolean,
    playedThisRound: Boolean,
): RecordState = when {
    // Checked first, so stopping gives Stopping even when no round is playing.
    stopping -> RecordState.Stopping
    // Once the round is not playing, all audio flags are ignored.
    !roundPlaying -> RecordState.Idle
    // Audio that has played to the end counts as stopping.
    audioEnded -> RecordState.Stopping
    audioPlaying -> RecordState.Playing
    playedThisRound -> RecordState.Paused
    else -> RecordState.Idle
}
