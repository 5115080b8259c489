package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** No-op dispose result for the TubeVideo effect. */
class TubeVideoDispose : DisposableEffectResult {
    /**
     * There is nothing to release, so leaving the effect does nothing.
     */
    override fun dispose() {}
}
