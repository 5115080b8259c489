package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.round

private val WoodEdge = Color(0xFF3A1F10)
private val RimHi = Color(0xFFC08A58)
private val RimLo = Color(0xFF95623A)

private fun Path.tubeShape(size: Size, direction: LayoutDirection) {
    val w = size.width; val h = size.height
    // Vertices are rounded to whole pixels; at 400 × 300 the outline starts at (248, 0).
    moveTo(round(w * 0.62f), 0f)
    lineTo(w, 0f); lineTo(w, round(h * 0.4f))
    quadraticBezierTo(w, h, round(w * 0.35f), h)
    lineTo(0f, h); lineTo(0f, round(h * 0.5f)); lineTo(round(w * 0.6f), round(h * 0.3f))
    close()
}
private val TubeShape = GenericShape { size, dir -> tubeShape(size, dir) }

@Composable
private fun Bezel(f: Dp, content: @Composable BoxScope.() -> Unit) {
    // Modifier order matters: the border and rim gradient share the outer corner, then padding
    // insets the dark plate. With f = 300dp: 18dp corner, 9dp rim, 12dp margin, 400 × 300dp tube.
    Box(
        Modifier
            .border(f * 0.005f, WoodEdge, RoundedCornerShape(f * 0.06f))
            .background(Brush.verticalGradient(listOf(RimHi, RimLo)), RoundedCornerShape(f * 0.06f))
            .padding(f * 0.03f)
            .background(Brush.radialGradient(listOf(Color(0xFF2C2824), Color(0xFF0D0B0A)), radius = f.value * 3f), RoundedCornerShape(f * 0.035f))
            .padding(f * 0.04f),
    ) {
        // 4:3 tube clipped to its shape; the content sits under the glass overlay.
        Box(
            Modifier
                .size(width = f * 4f / 3, height = f)
                .border(f * 0.006f, Brush.linearGradient(listOf(Color(0xFFF4F1EA), Color(0xFF77736C), Color(0xFFD9D5CC), Color(0xFF5D5A55))), TubeShape)
                .clip(TubeShape)
                .background(Color.Black),
        ) {
            content()
            // Drawn after content so the glass lies on top; matchParentSize keeps it from changing
            // the tube's size.
            Glass(Modifier.matchParentSize())
        }
    }
}

/** Scanlines, a corner bloom, and a vignette drawn over the screen. */
@Composable
private fun Glass(modifier: Modifier) {
    Canvas(modifier) {
        var y = 0f
        // One 1px row in every 3 is darkened, so a 300px-tall screen gets 100 scanlines.
        while (y < size.height) { drawRect(Color.Black.copy(alpha = 0.14f), Offset(0f, y), Size(size.width, 1f)); y += 3f }
        drawOval(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.14f), Color.Transparent), center = Offset(size.width * 0.3f, size.height * 0.16f), radius = size.width * 0.35f), topLeft = Offset(0f, 0f), size = Size(size.width * 0.62f, size.height * 0.4f))
        // The vignette stays clear out to 55% of a radius of 0.62 × width; at width 400 that is
        // about 136px from the centre.
        drawRect(Brush.radialGradient(0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.6f), center = Offset(size.width / 2f, size.height / 2f), radius = size.width * 0.62f))
    }
}
