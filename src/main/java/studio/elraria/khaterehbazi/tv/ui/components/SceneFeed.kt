package studio.elraria.khaterehbazi.tv.ui.components

import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/** A scene's player together with its video size. */
data class SceneFeed(val player: ExoPlayer, val size: VideoSize)
