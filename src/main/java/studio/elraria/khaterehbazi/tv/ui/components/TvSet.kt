/*
 * Draws a retro television set in Compose and supplies pieces shown on or beside its screen:
 * static noise, video, a clock readout, a caption and a title card. TvSet stacks a contact shadow
 * under the Cabinet, with the Legs below. Cabinet places the Bezel, which holds the 4:3 tube with
 * the caller's screen content under a Glass overlay, to the left of the Panel, which holds the
 * dial, knob, buttons, lamp and an optional window. Every cabinet size derives from one unit s,
 * the tube height, and tubeFor picks s so the whole set fits a given area. The on and keyed flags
 * only change the lamp glow and the first button's pressed look.
 */
package studio.elraria.khaterehbazi.tv.ui.components

import android.graphics.Bitmap
import android.provider.Settings
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.round
import kotlin.random.Random
import studio.elraria.khaterehbazi.tv.ui.theme.kbText

/** Outer width/height of the set, in tube units. */
const val TV_SET_WIDTH = 2.0f
/**
 * These totals follow from the layout below. The width is 0.06s padding on each side, plus the
 * 4/3s tube with a 0.07s frame on each side, plus a 0.045s gap and the 0.34s panel, which comes to
 * about 1.98s. The height is 0.06s padding on each side, plus the 1.14s bezel and panel, plus the
 * 0.14s legs, which comes to 1.40s. Changing any of those multipliers without updating these
 * totals stops tubeFor from fitting the set.
 */
const val TV_SET_HEIGHT = 1.4f

/** Tube size for a canvas of [w] x [h]: fits the set in both axes. */
fun tubeFor(w: Dp, h: Dp): Dp = min(h / TV_SET_HEIGHT, w / TV_SET_WIDTH)

// Cabinet palette.
private val WoodHi = Color(0xFF8A5532)
private val Wood = Color(0xFF6B3F24)
private val WoodLo = Color(0xFF4A2916)
private val WoodEdge = Color(0xFF3A1F10)
private val RimHi = Color(0xFFC08A58)
private val RimLo = Color(0xFF95623A)
private val Lamp = Color(0xFFE9A23B)
private val Amber = Color(0xFFF4B860)

/** Rounded-rect outline of the tube. */
private val TubeShape = GenericShape { size, _ ->
    addRoundRect(
        RoundRect(
            0f,
            0f,
            size.width,
            size.height,
            CornerRadius(size.width * 0.13f, size.height * 0.17f),
        ),
    )
}

/**
 * The TV set: the cabinet with its contact shadow and the legs below it, laid out inside
 * [modifier]. An optional [window] is passed on to the cabinet, and [screen] fills the glass.
 */
@Composable
fun TvSet(
    s: Dp,
    on: Boolean,
    keyed: Boolean,
    modifier: Modifier = Modifier,
    window: (@Composable () -> Unit)? = null,
    screen: @Composable BoxScope.() -> Unit,
) {
    // Forces left-to-right layout so the Row in Cabinet keeps the tube on the left and the panel
    // on the right even under a right-to-left locale; content passed in as screen or window
    // inherits this direction too.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(
            modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // BottomCenter places the shadow ellipse at the cabinet's bottom edge, and its 0.02s
            // offset moves it just below. Because offset does not affect measurement and the
            // shadow is smaller in both axes, this Box takes the cabinet's size.
            Box(contentAlignment = Alignment.BottomCenter) {
                // Contact shadow beneath the set.
                Box(
                    Modifier
                        .offset(y = s * 0.02f)
                        .width(s * 1.8f)
                        .height(s * 0.08f)
                        .background(
                            Brush.radialGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent)),
                            CircleShape,
                        ),
                )
                // Arguments map by position: on becomes powered, keyed becomes highlighted, window
                // becomes panel and screen becomes bezel.
                Cabinet(s, on, keyed, window, screen)
            }

            // The legs follow the cabinet in the Column and add 0.14s to the set's height.
            Legs(s)
        }
    }
}

/** Wood cabinet: warm grain, faint rounded edge line, contents left to right. */
@Composable
private fun Cabinet(
    s: Dp,
    powered: Boolean,
    highlighted: Boolean,
    panel: (@Composable () -> Unit)?,
    bezel: @Composable BoxScope.() -> Unit,
) {
    // One shape serves the drop shadow, both gradient layers and the grain clip, so they all share
    // the same outline.
    val shape = RoundedCornerShape(s * 0.04f)
    // The background layers draw in modifier order: the base wood gradient first, then a sheen
    // that lightens the top fifth and darkens toward the bottom.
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
        // matchParentSize sizes the grain and the edge line to the Row without adding to
        // measurement, and the clip keeps the grain strokes inside the rounded corners.
        Grain(Modifier.matchParentSize().clip(shape), seed = 7)
        // The inset edge line sits 0.024s inside the cabinet edge with a slightly smaller radius,
        // so it follows the outer curve.
        Box(
            Modifier
                .matchParentSize()
                .padding(s * 0.024f)
                .border(1.dp, Color.Black.copy(alpha = 0.4f), RoundedCornerShape(s * 0.022f)),
        )
        // Top alignment keeps the bezel and panel flush, because both are 1.14s tall. The 0.045s
        // gap is counted in TV_SET_WIDTH.
        Row(Modifier.padding(s * 0.06f), horizontalArrangement = Arrangement.spacedBy(s * 0.045f), verticalAlignment = Alignment.Top) {
            Bezel(s, bezel)
            Panel(s, powered, highlighted, panel)
        }
    }
}

/** Subtle wood-grain noise as dark/light wisps, seeded so every draw looks the same. */
@Composable
private fun Grain(modifier: Modifier, seed: Int) {
    // The lambda is remembered per seed, so Canvas receives the same instance across
    // recompositions. A different seed builds a new lambda.
    val onDraw = remember<DrawScope.() -> Unit>(seed) {
        {
            // A fresh Random with the fixed seed on every draw replays the same number sequence,
            // so a redraw or resize gives the same pattern scaled to the new size. Reordering or
            // adding rng calls below changes every wisp after that point.
            val rng = Random(seed)
            // Each of the 46 wisps consumes its own slice of the sequence, in order: y, amplitude,
            // one sign per wave step, the colour choice, the alpha and the stroke width.
            repeat(46) {
                val y = rng.nextFloat() * size.height
                // The amplitude is 0.4% to 1.6% of the height; for a 200 px tall cabinet that is
                // 0.8 to 3.2 px.
                val amp = size.height * (0.004f + rng.nextFloat() * 0.012f)
                val path = Path().apply {
                    moveTo(0f, y)
                    var x = 0f
                    while (x < size.width) {
                        // Each step spans a sixth of the width. Its control point sits at the
                        // step's midpoint, pushed up or down by amp at random, which gives about
                        // six bumps per line.
                        quadraticTo(x + size.width / 12f, y + if (rng.nextBoolean()) amp else -amp, x + size.width / 6f, y)
                        x += size.width / 6f
                    }
                }
                // Dark or light is chosen at random. Dark strokes get alpha 0.10–0.22 and light
                // ones 0.04–0.09; stroke width ranges from 0.8 to 3.0 px.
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

private fun Path.tubeShape(size: Size, direction: LayoutDirection) {
    val w = size.width; val h = size.height
    moveTo(round(w * 0.62f), 0f)
    lineTo(w, 0f); lineTo(w, round(h * 0.4f))
    quadraticBezierTo(w, h, round(w * 0.35f), h)
    lineTo(0f, h); lineTo(0f, round(h * 0.5f)); lineTo(round(w * 0.6f), round(h * 0.3f))
    close()
}
private val CutTubeShape = GenericShape { size, dir -> tubeShape(size, dir) }

@Composable
private fun Bezel(f: Dp, content: @Composable BoxScope.() -> Unit) {
    // Layers run from outside in: a thin dark edge, the rim gradient, a rim 0.03f wide, the dark
    // surround, then a 0.04f gap before the tube. These paddings add 0.07f per side, so the bezel
    // measures 4/3f + 0.14f by 1.14f.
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
            // Content is drawn first and Glass second in the same Box, so the scanlines and
            // vignette lie over the picture. Both are clipped to TubeShape by the clip above. For
            // f = 300 px the tube is 400×300, with corner radii of 52 by 51 px.
            content()
            Glass(Modifier.matchParentSize())
        }
    }
}

/** Scanlines, a corner bloom, and a vignette drawn over the screen. */
@Composable
private fun Glass(modifier: Modifier) {
    // Glass fills the tube via matchParentSize and only paints translucent layers, so the content
    // underneath stays visible.
    Canvas(modifier) {
        var y = 0f
        // Every third pixel row gets a one-pixel dark line at 14% alpha; a 300 px tall tube
        // therefore gets 100 lines.
        while (y < size.height) { drawRect(Color.Black.copy(alpha = 0.14f), Offset(0f, y), Size(size.width, 1f)); y += 3f }
        // The bloom gradient is centred at 30% and 16% of the screen and is drawn only inside an
        // oval covering the top-left 62% × 40%.
        drawOval(Brush.radialGradient(listOf(Color.White.copy(alpha = 0.14f), Color.Transparent), center = Offset(size.width * 0.3f, size.height * 0.16f), radius = size.width * 0.35f), topLeft = Offset(0f, 0f), size = Size(size.width * 0.62f, size.height * 0.4f))
        // The vignette stays clear out to 55% of its radius, then darkens to 60% black at 0.62 ×
        // width from the centre. On a 4:3 tube the corners lie about 0.625 × width away, just past
        // the radius, so they get the end colour.
        drawRect(Brush.radialGradient(0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.6f), center = Offset(size.width / 2f, size.height / 2f), radius = size.width * 0.62f))
    }
}

/**
 * Metal knob: a circular radial gradient with a small shadow, plus a dark vertical bar from 12% to
 * 46% of its height as the pointer. Panel calls it with s × 0.16, so it measures 0.0288s.
 */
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
    // The panel is 0.34s wide and 1.14s tall, matching the bezel's height. Both numbers feed into
    // TV_SET_WIDTH and TV_SET_HEIGHT.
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
        // The dial face is 0.30s tall. Its canvas draws a one-pixel grid every 3 dp in both
        // directions, then a wash that is light at the top and dark at the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(s * 0.30f)
                .background(Brush.verticalGradient(listOf(Color(0xFFCDB894), Color(0xFFA8936D))), RoundedCornerShape(cornerRadius)),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(Modifier.matchParentSize()) {
                // The tick is in dp, so the grid pitch keeps the same physical size whatever s is.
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
                drawRect(
                    Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.08f), Color.Black.copy(alpha = 0.18f))),
                )
            }
        }

        Knob(s * 0.16f)

        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.12f), RoundedCornerShape(s * 0.01f))
                .padding(horizontal = s * 0.02f, vertical = s * 0.02f),
            verticalArrangement = Arrangement.spacedBy(s * 0.04f),
            horizontalAlignment = Alignment.Start,
        ) {
            val glowRadius = s * 0.008f
            // Draws a 2×2 pad of cream buttons; only the top-left button, at row 0 and column 0,
            // reacts to keyed.
            repeat(2) { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(s * 0.06f),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(2) { col ->
                        val highlighted = keyed && row == 0 && col == 0
                        // When highlighted, a button looks pressed: it drops 2 dp, shrinks to 92%
                        // and loses its glow shadow. Offset and scale come before the shadow, so
                        // the shadow follows the moved button.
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

        // When on, the lamp gets a warm gradient plus a Lamp-tinted shadow as a glow; clip = false
        // lets that glow spill past the circle. When off, it is dark brown with no shadow.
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

        // The weighted spacer takes the height left over in the fixed 1.14s column, pushing the
        // window or the grille to the bottom.
        Spacer(Modifier.weight(1f))

        // A window supplied by the caller gets a framed slot 0.24s tall; without one, a striped
        // grille is drawn instead.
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
                // Each step of 0.018s holds a 0.008s dark bar, then a 0.002s light line, then a
                // 0.008s gap. With s at 600 px that is a 10.8 px step, a 4.8 px bar and a 1.2 px
                // line, and the 0.10s canvas holds six bars.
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

/** Rotary dial / knob — corrugated rim with a marker notch. */
@Composable
private fun RotaryKnob(size: Dp) {
    Canvas(Modifier.size(size).rotate(-25f)) {
        val r = this.size.minDimension / 2f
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
        // The +13 and −13 degree tilts, each pivoting on the leg's top centre, lean the two legs
        // in opposite directions. SpaceBetween pushes the legs to the two ends of the 1.6s row.
        listOf(13f, -13f).forEach { tilt ->
            Canvas(
                Modifier
                    .width(s * 0.075f)
                    .fillMaxHeight()
                    .graphicsLayer {
                        rotationZ = tilt
                        transformOrigin = TransformOrigin(0.5f, 0f)
                    },
            ) {
                // The leg path spans the full width at the top and narrows to 32%–68% of the width
                // at the bottom.
                val w = size.width; val h = size.height
                // Trapezoid: wide top, narrow bottom.
                val leg = Path().apply {
                    moveTo(0f, 0f); lineTo(w, 0f)
                    lineTo(w * 0.68f, h); lineTo(w * 0.32f, h); close()
                }
                // The horizontal gradient runs across the leg's width, shading it as a rounded
                // post.
                drawPath(
                    leg,
                    brush = Brush.horizontalGradient(
                        colorStops = arrayOf(0f to WoodLo, 0.45f to WoodHi, 0.7f to Wood, 1f to WoodEdge)
                    ),
                )
                // Bumpers at the bottom.
                drawRect(Color(0xFFC9A35A), Offset(w * 0.30f, h * 0.88f), Size(w * 0.40f, h * 0.06f))
                // Two bumper bands sit at the foot: a lighter band at 88–94% of the height and a
                // slightly narrower darker band at 94–100%.
                drawRect(Color(0xFF7D6131), Offset(w * 0.31f, h * 0.94f), Size(w * 0.38f, h * 0.06f))
            }
        }
    }
}

/** True when the system animator duration scale is 0, i.e. animations are turned off. */
@Composable
private fun calmMotion(): Boolean {
    // Only an exact 0 counts as calm. The fallback of 1 is used when the setting is absent, and it
    // counts as motion on.
    val ctx = LocalContext.current
    // remember has no key, so the setting is read once when this is first composed; a change made
    // in system settings while the composable stays on screen is not seen.
    return remember {
        Settings.Global.getFloat(
            ctx.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/**
 * A small 16:9 noise source; each frame refills 160 × 90 = 14,400 pixels.
 */
private const val STATIC_W = 160
private const val STATIC_H = 90

/**
 * Grey TV noise drawn into a 160×90 bitmap and scaled up without filtering. Each frame gets new
 * random brightness per pixel; under calm motion it shows one flat grey frame and stops.
 */
@Composable
fun TvStatic(modifier: Modifier = Modifier) {
    val calm = calmMotion()
    // The bitmap, its ImageBitmap wrapper and the pixel array are remembered together, so each
    // frame rewrites the same memory instead of allocating new buffers.
    val buffer = remember { Bitmap.createBitmap(STATIC_W, STATIC_H, Bitmap.Config.ARGB_8888) }
    val image = remember { buffer.asImageBitmap() }
    val pixels = remember { IntArray(STATIC_W * STATIC_H) }
    // frame serves only as an invalidation signal; its value is never used in drawing.
    var frame by remember { mutableIntStateOf(0) }

    // Keyed on calm, so the effect restarts if calm changes. It is cancelled when TvStatic leaves
    // composition, which ends the loop.
    LaunchedEffect(calm) {
        // Seeding from the clock makes each start of the effect produce a different noise
        // sequence.
        val random = Random(System.nanoTime())
        while (true) {
            for (i in pixels.indices) {
                val v = if (calm) 96 else random.nextInt(256)
                // Packs an opaque grey pixel: alpha 0xFF, with the same v in red, green and blue;
                // v = 96 gives channels of 96, 96 and 96.
                pixels[i] = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
            }
            // Copies the whole array into the bitmap. Compose does not observe this change on its
            // own, which is why frame is incremented next.
            buffer.setPixels(pixels, 0, STATIC_W, 0, 0, STATIC_W, STATIC_H)
            frame++               // reading it in the draw scope makes that block re-record
            if (calm) break       // calm motion: one even grey frame, held still
            withFrameNanos { }    // otherwise new noise every frame
        }
    }

    Canvas(modifier.fillMaxSize()) {
        frame // keep this block subscribed so it re-records as the noise turns
        // Stretches the 160×90 source to the canvas pixel size with nearest-neighbour sampling; a
        // 640×360 canvas turns each noise pixel into a 4×4 block. A canvas that is not 16:9
        // stretches the noise to fit.
        drawImage(
            image = image,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(STATIC_W, STATIC_H),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            filterQuality = FilterQuality.None, // chunky upscale
        )
    }
}

/**
 * Shows the player's video on a TextureView centred in the tube, fitted to the video's aspect
 * ratio (16:9 while the size is unknown) and slightly overscanned.
 */
@Composable
fun TubeVideo(
    player: ExoPlayer,
    videoSize: VideoSize,
    modifier: Modifier = Modifier,
) {
    // The aspect ratio accounts for non-square pixels: 720×576 with a pixel ratio of 16/15 gives
    // 768/576 ≈ 1.333. A zero width or height falls back to 16:9.
    val aspect = if (videoSize.width > 0 && videoSize.height > 0) {
        videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    } else 16f / 9f

    // playerState records which player currently renders into the view, so the effect and
    // onRelease can detach it. viewState holds the TextureView once factory creates it.
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val viewState = remember { mutableStateOf<TextureView?>(null) }

    // Reading viewState here subscribes this composable, so setting the view in factory triggers a
    // recomposition that reruns the effect with a non-null key.
    val view = viewState.value
    // Attach the player to the texture view once it exists; detach it again on dispose.
    DisposableEffect(player, view) {
        // On the first run there is no view yet, so the effect returns an empty disposal.
        // Otherwise any player still recorded is detached before this one attaches.
        val sink = viewState.value?.let {
            playerState.value?.clearVideoTextureView(it)
            it
        } ?: return@DisposableEffect onDispose {}
        player.setVideoTextureView(sink)
        playerState.value = player
        // onDispose runs when the player or view key changes, or when this leaves composition. It
        // detaches the player and clears the record before the next run attaches.
        onDispose {
            player.clearVideoTextureView(sink)
            playerState.value = null
        }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // When the video is narrower than 4:3, aspectRatio sizes from the height first so the
        // video fills the tube's height; wider video sizes from the width. The 1.05 scale enlarges
        // the view 5% past those bounds without changing its layout size. onRelease detaches
        // whatever player is still recorded.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).also { viewState.value = it }
            },
            modifier = Modifier.aspectRatio(aspect, aspect < 4f / 3f).scale(1.05f),
            onRelease = { textureView -> playerState.value?.clearVideoTextureView(textureView); playerState.value = null },
        )
    }
}

// Clock readout: a label, the glowing time and a progress bar filled to the given fraction.
@Composable
fun TvClock(label: String, time: String, fraction: Float, s: Dp) {
    // Every size scales with s. For s = 300 dp the label is max(9, 11) = 11 sp, the time is 24 sp
    // with a 27 sp line height, and the bar is 72 dp wide and max(3 dp, 3 dp) = 3 dp tall.
    Column(
        verticalArrangement = Arrangement.spacedBy(s * 0.012f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicText(
            label,
            style = kbText((s.value * 0.03f).coerceAtLeast(11f).sp, FontWeight.ExtraBold,
                Color(0xFFC8A46A))
        )
        // An amber shadow with no offset and a blur of 12 gives the digits a glow; maxLines keeps
        // the time on one line.
        BasicText(
            time,
            style = kbText((s.value * 0.08f).sp, FontWeight.Black, Amber).copy(
                shadow = Shadow(
                    color = Amber.copy(alpha = 0.55f),
                    blurRadius = 12f
                ),
                lineHeight = (s.value * 0.09f).sp
            ),
            maxLines = 1
        )
        Box(
            modifier = Modifier
                .width(s * 0.24f)
                .height(maxOf(3.dp, s * 0.01f))
                .background(Amber.copy(alpha = 0.15f), CircleShape)
        ) {
            // The fill's width is the clamped fraction of the track, so out-of-range values show a
            // full or empty bar; 1.4 shows full and −0.2 shows empty.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction.coerceIn(0f, 1f))
                    .background(Amber, CircleShape)
            )
        }
    }
}

/**
 * Declared on BoxScope so the caption can align itself to the bottom centre of the Box it is
 * called in, such as the screen content passed to TvSet. For s = 300 the title is max(19.5, 14) =
 * 19.5 sp and the hint is max(13.5, 11) = 13.5 sp.
 */
@Composable
fun BoxScope.TubeCaption(title: String, hint: String, s: Dp) {
    // Modifier order matters here: the s-scaled paddings before background are outer margins that
    // keep the plate 0.1s from the bottom and sides, and the dp paddings after it are the space
    // inside the plate.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(horizontal = s * 0.1f)
            .padding(bottom = s * 0.1f)
            .background(Color(0xC70A0808), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        BasicText(
            title,
            style = kbText((s.value * 0.065f).coerceAtLeast(14f).sp, FontWeight.Black,
                Color(0xFFFBF6EC)).copy(textAlign = TextAlign.Center)
        )
        BasicText(
            hint,
            style = kbText((s.value * 0.045f).coerceAtLeast(11f).sp, FontWeight.Bold,
                Color(0xFFD9CFC0)).copy(textAlign = TextAlign.Center)
        )
    }
}

// ScenePlate composable: a framed title card with its kind tag, year, title, and the
// latin name and director lines.
@Composable
fun ScenePlate(
    kind: String?,
    kindIcon: Int?,
    title: String,
    latin: String?,
    directorLabel: String,
    director: String?,
    year: String,
    yearSub: String?,
    paper: Color,
    ink: Color,
    gold: Color,
    modifier: Modifier = Modifier,
) {
    // The top corners are tight and the bottom ones rounder; the same shape serves both the shadow
    // and the background.
    val shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 14.dp, bottomStart = 14.dp)
    Column(
        modifier = modifier
            .shadow(10.dp, shape)
            .background(paper, shape)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    ) {
        // In the header row, the optional icon and kind sit on the left, and the weighted spacer
        // pushes the year and optional yearSub to the right edge.
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (kindIcon != null) {
                Image(
                    painter = painterResource(kindIcon),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    colorFilter = ColorFilter.tint(gold),
                )
            }
            // kind is shown whenever it is non-null, even if blank, unlike latin and director,
            // which need non-blank text.
            if (kind != null) {
                BasicText(
                    text = kind,
                    style = kbText(12.sp, FontWeight.ExtraBold, gold),
                )
            }
            Spacer(Modifier.weight(1f))
            // Year stamp — large, bold numeral beside the kind tag.
            BasicText(
                text = year,
                style = kbText(22.sp, FontWeight.Black, ink).copy(lineHeight = 26.sp),
            )
            if (yearSub != null) {
                BasicText(
                    text = yearSub,
                    style = kbText(12.sp, FontWeight.Bold, ink.copy(alpha = 0.6f)),
                )
            }
        }
        // Title — smaller type for long titles, kept to one line.
        BasicText(
            text = title,
            style = kbText(if (title.length <= 18) 20.sp else 16.sp, FontWeight.Black, ink)
                .copy(lineHeight = 25.sp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // latin has weight(1f, fill = false), so it is measured after the director texts and takes
        // only the leftover width. It ellipsizes first, which keeps the director readable, and it
        // may stay narrower than that leftover.
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!latin.isNullOrBlank()) {
                BasicText(
                    text = latin,
                    modifier = Modifier.weight(1f, fill = false),
                    style = kbText(12.sp, FontWeight.SemiBold, ink.copy(alpha = 0.7f)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The 6 dp gap appears only when both sides of the row are shown.
            if (!latin.isNullOrBlank() && !director.isNullOrBlank()) {
                Spacer(Modifier.width(6.dp))
            }
            // directorLabel is shown only alongside a non-blank director, so a missing director
            // leaves no dangling label.
            if (!director.isNullOrBlank()) {
                BasicText(
                    text = directorLabel,
                    style = kbText(12.sp, FontWeight.Bold, ink.copy(alpha = 0.7f)),
                )
                BasicText(
                    text = director,
                    style = kbText(13.sp, FontWeight.ExtraBold, ink),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

