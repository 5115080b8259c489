package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random

private val WoodHi = Color(0xFF8A5532)
private val Wood = Color(0xFF6B3F24)
private val WoodLo = Color(0xFF4A2916)

/** Wood cabinet: warm grain, faint rounded edge line, contents left to right. */
@Composable
private fun Cabinet(
    s: Dp,
    powered: Boolean,
    highlighted: Boolean,
    panel: @Composable () -> Unit,
    bezel: @Composable BoxScope.() -> Unit,
) {
    // Every size scales with s, e.g. s = 300dp gives 12dp corners.
    val shape = RoundedCornerShape(s * 0.04f)
    Box(
        Modifier
            .shadow(s * 0.05f, shape)
            .background(
                Brush.verticalGradient(
                    0f to WoodHi, 0.45f to Wood, 1f to WoodLo,
                ),
                shape,
            )
            .background(
                Brush.verticalGradient(
                    0f to Color(0x29FFECD2),
                    0.22f to Color.Transparent,
                    0.7f to Color.Transparent,
                    1f to Color(0x47000000),
                ),
                shape,
            ),
    ) {
        // Clipped so strokes stay inside the rounded corners.
        Grain(Modifier.matchParentSize().clip(shape), seed = 7)
        Box(
            Modifier
                .matchParentSize()
                .padding(s * 0.024f)
                .border(1.dp, Color.Black.copy(alpha = 0.4f), RoundedCornerShape(s * 0.022f)),
        )
        Row(Modifier.padding(s * 0.06f), horizontalArrangement = Arrangement.spacedBy(s * 0.045f), verticalAlignment = Alignment.Top) {
            // Bezel comes first, so it sits left of the panel.
            Bezel(s, bezel)
            Panel(s, powered, highlighted, panel)
        }
    }
}

/** Subtle wood-grain noise as dark/light wisps, seeded so every draw looks the same. */
@Composable
private fun Grain(modifier: Modifier, seed: Int) {
    val onDraw = remember<DrawScope.() -> Unit>(seed) {
        {
            // Reseeding inside the lambda replays the same sequence on every redraw, so the grain
            // never shimmers; adding, removing or reordering rng calls below changes the pattern
            // for a given seed.
            val rng = Random(seed)
            repeat(46) {
                val y = rng.nextFloat() * size.height
                // Wave height is 0.4% to 1.6% of the height, e.g. 0.8 to 3.2 px at 200 px.
                val amp = size.height * (0.004f + rng.nextFloat() * 0.012f)
                val path = Path().apply {
                    moveTo(0f, y)
                    var x = 0f
                    // Six curves of width/6, each bending at its midpoint; zero width draws only a
                    // moveTo.
                    while (x < size.width) {
                        quadraticTo(x + size.width / 12f, y + if (rng.nextBoolean()) amp else -amp, x + size.width / 6f, y)
                        x += size.width / 6f
                    }
                }
                drawPath(
                    path,
                    if (rng.nextBoolean()) Color(0xFF2A1408).copy(alpha = 0.1f + rng.nextFloat() * 0.12f)
                    else Color(0xFFFFD6AA).copy(alpha = 0.04f + rng.nextFloat() * 0.05f),
                    style = Stroke(width = 0.8f + rng.nextFloat() * 2.2f),
                )
            }
        }
    }
    Canvas(modifier, onDraw)
}
