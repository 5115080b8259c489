package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.ui.components.OnceVideo

/**
 * Upper bound on how long the splash waits before calling onDone, even if the clip is still playing.
 */
const val SPLASH_MAX_MS = 6000L

/** Studio intro. Plays once and hands control to the app (no replay button). */
@Composable
fun StudioSplash(visible: Boolean, onDone: () -> Unit) {
    // The content stays composed through the 450 ms fade-out, so the video keeps drawing while it
    // fades.
    AnimatedVisibility(
        visible = visible,
        enter = EnterTransition.None, // appears instantly, fades out
        exit = fadeOut(tween(450)),
    ) {
        // Keyed on Unit, so the timeout starts once each time the splash content enters
        // composition and recomposition never restarts it. It is a fallback for a clip that never
        // reports finishing.
        LaunchedEffect(Unit) {
            delay(SPLASH_MAX_MS)
            onDone()
        }
        Box(
            Modifier.fillMaxSize().background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            OnceVideo(
                clip = R.raw.no_hours_intro,
                onEnd = onDone,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
