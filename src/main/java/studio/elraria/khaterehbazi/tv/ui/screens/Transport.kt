package studio.elraria.khaterehbazi.tv.ui.screens

/** Playback state of a clip together with its play/pause and replay actions. */
data class Transport(
    val playing: Boolean,
    val toggle: () -> Unit,
    val replay: () -> Unit,
    val ended: Boolean = false,
)
