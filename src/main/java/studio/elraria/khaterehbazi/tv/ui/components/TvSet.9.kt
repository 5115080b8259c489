package studio.elraria.khaterehbazi.tv.ui.components

import android.view.TextureView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Setting intValue stores the primitive without boxing an Int.
 */
private fun setTvStaticIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Writing the state notifies Compose readers, so composables reading it recompose.
 */
private fun setTubeVideoPlayer(state: MutableState<ExoPlayer?>, value: ExoPlayer?) {
    state.value = value
}

private fun setTubeVideoView(state: MutableState<TextureView?>, value: TextureView?) {
    state.value = value
}

private fun setSceneTvIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}
