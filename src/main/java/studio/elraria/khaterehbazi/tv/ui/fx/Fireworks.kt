/*
 * Runs a FireworksSim on the frame clock and draws each spark as a short line on a Canvas, unless
 * the system animator duration scale is zero, in which case a static gold radial gradient is shown
 * and no simulation is created. A LaunchedEffect steps the sim with elapsed seconds divided by
 * that scale and writes the frame time into state to trigger redraws. The Canvas passes its size
 * back into the sim. Setting stopped calls sim.stop(), and the loop ends once sim.done is true.
 */
package studio.elraria.khaterehbazi.tv.ui.fx

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb

/**
 * Both palettes have six entries, and the sim is built with cols.size, so a spark's color index
 * fits either list.
 */
private val ON_DARK = listOf(
    0xFFEBCB7C, 0xFFDDB04F, 0xFFF08C95, 0xFF78D5CD, 0xFFFCF8EF, 0xFFC9A3DA
).map { Color(it) }

private val ON_LIGHT = listOf(
    0xFFC9972F, 0xFFA8791F, 0xFF963B44, 0xFF1AA39E, 0xFF6A3A7E, 0xFF9B1E31
).map { Color(it) }

/**
 * Fireworks celebration drawn as spark streaks on a canvas. Once [stopped] is set,
 * the simulation is told to stop. When animations are disabled, a static radial
 * wash is shown instead.
 */
@Composable
fun Fireworks(stopped: Boolean, modifier: Modifier = Modifier) {
    val kb = LocalKb.current
    val context = LocalContext.current
    // Read once per composition; any failure falls back to normal speed.
    val animScale = remember {
        try {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (_: Throwable) {
            1f
        }
    }
    if (animScale == 0f) {
        // Reduced motion: a static, still celebratory wash
        Box(
            modifier.fillMaxSize().background(
                Brush.radialGradient(
                    listOf(
                        kb.gold400.copy(alpha = if (kb.dark) 0.22f else 0.18f),
                        Color.Transparent
                    )
                )
            )
        )
        return
    }

    val cols = if (kb.dark) ON_DARK else ON_LIGHT
    // Starts at 1x1 until the Canvas writes the real size on its first draw.
    val sim = remember { FireworksSim(1f, 1f, cols.size) }
    var frame by remember { mutableLongStateOf(0L) }

    LaunchedEffect(stopped) { if (stopped) sim.stop() }

    LaunchedEffect(sim) {
        // The first frame only sets the baseline, so the first step does not get a huge dt.
        var last = withFrameNanos { it }
        while (true) {
            // Writing -1 still changes the state, which forces one last redraw.
            if (sim.done) { frame = -1L; return@LaunchedEffect }
            if (sim.sparks.isEmpty() && sim.calm) {
                // Idle gap between flights — sleep instead of spinning frames.
                delay(250)
            }
            withFrameNanos { now ->
                val dt = ((now - last) / 1e9) / animScale
                last = now
                sim.step(dt)
                frame = now
            }
        }
    }

    Canvas(modifier.fillMaxSize()) {
        // Reading the frame state redraws the canvas on every simulation step.
        frame
        sim.width = size.width
        sim.height = size.height
        // Stroke width scales with the canvas height, with a minimum of 2px.
        val sparkW = (size.height * 3.2f / 720f).coerceAtLeast(2f)
        val blend = if (kb.dark) BlendMode.Plus else BlendMode.SrcOver
        for (s in sim.sparks) {
            val alpha = if (s.rocket) 0.9f
                        else (s.life / s.life0 * 1.4f).coerceIn(0f, 1f)
            val trail = if (s.rocket) 0.05f else 0.035f
            drawLine(
                color = cols[s.color].copy(alpha = alpha),
                start = Offset(s.x - s.vx * trail, s.y - s.vy * trail),
                end = Offset(s.x, s.y),
                strokeWidth = if (s.rocket) sparkW * 1.2f else sparkW,
                cap = StrokeCap.Round,
                blendMode = blend
            )
        }
    }
}
