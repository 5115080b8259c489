package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val Wood = Color(0xFF6B3F24)
private val WoodLo = Color(0xFF4A2916)
private val WoodEdge = Color(0xFF3A1F10)
private val RimHi = Color(0xFFC08A58)
private val Lamp = Color(0xFFE9A23B)

@Composable
private fun Knob(s: Dp) {
    Box(
        modifier = Modifier
            .size(s * 0.18f)
            .shadow(s * 0.012f, CircleShape)
            .background(
                Brush.radialGradient(listOf(Color(0xFFC9CDD6), Color(0xFF6B7280), Color(0xFF374151))),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Pointer bar spans 45–55% of the knob's width and 12–46% of its height, so it sits
            // centred in the upper half.
            drawRect(
                Color(0xFF111827),
                topLeft = Offset(size.width * 0.45f, size.height * 0.12f),
                size = Size(size.width * 0.1f, size.height * 0.34f),
            )
        }
    }
}

// Side panel of the set: dial, knob, button pad, power lamp and either the given window content or a striped grille.
@Composable
private fun Panel(s: Dp, on: Boolean, keyed: Boolean, window: (@Composable () -> Unit)?) {
    // Every size in the panel is a fraction of s, so the whole set scales with that one value.
    val frameShape = RoundedCornerShape(s * 0.016f)
    Column(
        modifier = Modifier
            .width(s * 0.34f)
            .height(s * 1.14f)
            .border(s * 0.006f, WoodEdge, frameShape)
            .background(Brush.verticalGradient(listOf(Wood, WoodLo)), frameShape)
            .padding(s * 0.026f),
        verticalArrangement = Arrangement.spacedBy(s * 0.03f),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val cornerRadius = s * 0.008f
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(s * 0.30f)
                .background(Brush.verticalGradient(listOf(Color(0xFFCDB894), Color(0xFFA8936D))), RoundedCornerShape(cornerRadius)),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.matchParentSize()) {
                // Grid of 1px lines every 3dp in both directions. The loops end because the step
                // is always positive, and a zero-size canvas draws no lines.
                val tick = 3.dp.toPx()
                var x = 0f
                while (x < size.width) {
                    drawRect(Color(0x2E463723), Offset(x, 0f), Size(1f, size.height))
                    x += tick
                }
                var y = 0f
                while (y < size.height) {
                    drawRect(Color(0x2E463723), Offset(0f, y), Size(size.width, 1f))
                    y += tick
                }
                // Drawn after the grid so the shading tints the lines too.
                drawRect(
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.08f), Color.Black.copy(alpha = 0.18f))),
                )
            }
        }

        // Knob scales its own size by 0.18, so here it is 0.16·0.18 = 0.0288·s across (14.4dp for
        // s = 500dp).
        Knob(s * 0.16f)

        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.12f), RoundedCornerShape(s * 0.01f))
                .padding(horizontal = s * 0.02f, vertical = s * 0.02f),
            verticalArrangement = Arrangement.spacedBy(s * 0.04f),
            horizontalAlignment = Alignment.Start,
        ) {
            val glowRadius = s * 0.008f
            repeat(2) { i2 ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(s * 0.06f),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(2) { i3 ->
                        val highlighted = keyed && i2 == 0 && i3 == 0
                        // Only the top-left key of the 2×2 pad reacts to keyed. It is shifted
                        // down, shrunk and loses its shadow, so it reads as pressed in.
                        Box(
                            modifier = Modifier
                                .offset(y = if (highlighted) 2.dp else 0.dp)
                                .scale(if (highlighted) 0.92f else 1f)
                                .shadow(if (highlighted) 0.dp else glowRadius, CircleShape)
                                .size(s * 0.06f)
                                .background(
                                    Brush.radialGradient(listOf(Color(0xFFFBF8F2), Color(0xFFE8E1D3), Color(0xFFC9C3B8))),
                                    CircleShape,
                                ),
                        )
                    }
                }
            }
        }

        Box(
            modifier = Modifier
                .size(s * 0.022f)
                .shadow(if (on) s * 0.02f else 0.dp, CircleShape, clip = false, ambientColor = Lamp, spotColor = Lamp)
                .background(
                    if (on) Brush.radialGradient(listOf(Color(0xFFFFE0A8), Lamp))
                    else Brush.radialGradient(listOf(Color(0xFF6A4A20), Color(0xFF2E1F0C))),
                    CircleShape,
                ),
        )

        // Takes all leftover height in the fixed 1.14·s column, so the window or grille always
        // sits at the bottom of the panel.
        Spacer(Modifier.weight(1f))

        if (window != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(s * 0.24f)
                    .background(Color(0xFF0E0709), RoundedCornerShape(s * 0.012f))
                    .border(2.dp, RimHi.copy(alpha = 0.55f), RoundedCornerShape(s * 0.012f)),
                contentAlignment = Alignment.Center,
            ) { window() }
        } else {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .height(s * 0.10f),
            ) {
                // Stripe period is 0.018·s: a 0.008·s dark band, a 0.002·s light edge under it,
                // then a 0.008·s gap. For s = 100dp that is a 1.8dp period. A stripe that starts
                // just above the bottom still draws its full height.
                val step = s.toPx() * 0.018f
                var y = 0f
                while (y < size.height) {
                    drawRect(Color(0xFF1D0F06), Offset(0f, y), Size(size.width, s.toPx() * 0.008f))
                    drawRect(Color(0x2EFFD6AA), Offset(0f, y + s.toPx() * 0.008f), Size(size.width, s.toPx() * 0.002f))
                    y += step
                }
            }
        }
    }
}
