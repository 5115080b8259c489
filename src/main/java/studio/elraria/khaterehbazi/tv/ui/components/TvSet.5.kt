package studio.elraria.khaterehbazi.tv.ui.components

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Warm walnut palette for the TV cabinet.
private val WoodHi = Color(0xFF8A5532)   // highlight
private val Wood   = Color(0xFF6B3F24)   // base
private val WoodLo = Color(0xFF4A2916)   // shade
private val WoodEdge = Color(0xFF3A1F10) // edges

/** Rotary dial / knob — corrugated rim with a marker notch. */
@Composable
private fun Knob(size: Dp) {
    // The rotation turns the marker notch as well, leaving it 25° off vertical.
    Canvas(Modifier.size(size).rotate(-25f)) {
        // The canvas is square, so r is also the centre's x and y. The notch is centred on x = r,
        // and the arcs fill the whole canvas.
        val r = this.size.minDimension / 2f
        // 45 teeth at 360/45 = 8° each, with an 8° sweep, so the arcs meet edge to edge with no
        // gaps. Because 45 is odd, teeth 0 and 44 are both dark and sit side by side at 0°.
        val teeth = 45
        for (i in 0 until teeth) {
            val start = i * 360f / teeth
            // alternate shades for “corrugation”
            drawArc(
                color = if (i % 2 == 0) Color(0xFF1B1918) else Color(0xFF3A3633),
                startAngle = start,
                sweepAngle = 8f,
                useCenter = true,
            )
        }
        // Body
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF6D6863), Color(0xFF2A2725), Color(0xFF141312)),
                center = Offset(r * 0.7f, r * 0.56f),
                radius = r,
            ),
            radius = r * 0.68f,
        )
        // Marker notch
        drawRoundRect(
            color = Color(0xFFE9E2D2),
            topLeft = Offset(r - r * 0.08f, r * 0.40f),
            size = Size(r * 0.16f, r * 0.52f),
            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
        )
    }
}

/** The pedestal: two tapered legs, wide at the top, with feet at the bottom. */
@Composable
private fun Legs(s: Dp) {
    // Nudge the legs up slightly.
    Row(
        Modifier
            .width(s * 1.6f)
            .height(s * 0.14f)
            .offset(y = -s * 0.01f),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        listOf(13f, -13f).forEach { tilt ->
            Canvas(
                Modifier
                    .width(s * 0.075f)
                    .fillMaxHeight()
                    .graphicsLayer {
                        rotationZ = tilt
                        // Pivoting at the top centre keeps each leg's top edge under the cabinet
                        // while its foot swings out, so 13° and -13° splay the two legs apart.
                        transformOrigin = TransformOrigin(0.5f, 0f)
                    },
            ) {
                val w = size.width; val h = size.height
                // Trapezoid: wide top, narrow bottom.
                val leg = Path().apply {
                    moveTo(0f, 0f); lineTo(w, 0f)
                    lineTo(w * 0.68f, h); lineTo(w * 0.32f, h); close()
                }
                drawPath(
                    leg,
                    brush = Brush.horizontalGradient(
                        colorStops = arrayOf(0f to WoodLo, 0.45f to WoodHi, 0.7f to Wood, 1f to WoodEdge)
                    ),
                )
                // Bumpers at the bottom.
                drawRect(Color(0xFFC9A35A), Offset(w * 0.30f, h * 0.88f), Size(w * 0.40f, h * 0.06f))
                // The two bumper bands stack flush (0.88–0.94 and 0.94–1.0 of the height) and are
                // slightly wider than the 0.36w leg bottom.
                drawRect(Color(0xFF7D6131), Offset(w * 0.31f, h * 0.94f), Size(w * 0.38f, h * 0.06f))
            }
        }
    }
}

/** True when the system animator duration scale is 0, i.e. animations are turned off. */
@Composable
private fun calmMotion(): Boolean {
    val ctx = LocalContext.current
    // Without keys, the scale is read only once per composition instance, so a change made while
    // this is shown is not picked up. A missing setting falls back to 1f, so motion counts as on.
    return remember {
        Settings.Global.getFloat(
            ctx.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}
