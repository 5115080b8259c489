package studio.elraria.khaterehbazi.tv.ui.components

import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.state.RecordState
import studio.elraria.khaterehbazi.tv.ui.fx.Turntable
import studio.elraria.khaterehbazi.tv.ui.theme.LocalKb
import studio.elraria.khaterehbazi.tv.ui.theme.Vazirmatn
import kotlin.math.cos
import kotlin.math.sin

/**
 * The record-player hero: a plinth with a gold bezel, a platter with an
 * engraved ring, a power LED and a tonearm, all drawn in a 320×300 unit
 * space and scaled to the available size.
 *
 * While playing the disc spins up; pausing and stopping spin it down and
 * idle holds it still. Rotation advances in [withFrameNanos] from frame
 * deltas. With animations turned off the disc stays still and a static glow
 * and equaliser mark the playing state instead.
 */

// Layout in the 320×300 unit space of the deck.
private const val DECK_W = 320f // deck width
private const val DECK_H = 300f // deck height
private const val DISC_R = 120f // vinyl radius
private const val DISC_X = 146f // platter centre
private const val DISC_Y = 150f
private const val PIVOT_X = 272.0f // tonearm pivot
private const val PIVOT_Y = 44.0f

/**
 * Degrees about the pivot. Negative degrees turn anticlockwise on screen, which swings the stylus
 * end to the right, off the disc.
 */
private const val ARM_UP = -24.0f

// Fixed palette, independent of the theme.
private val GOLD_300 = Color(0xFFEBCB7C)
private val GOLD_400 = Color(0xFFDDB04F)
private val GOLD_500 = Color(0xFFC9972F)
private val GOLD_600 = Color(0xFFA8791F)
private val GOLD_700 = Color(0xFF8A6216)
private val TURQ_300 = Color(0xFF78D5CD)
private val VINYL = Color(0xFF0B0B10)
private val CRIMSON = Color(0xFF963B44)
private val PAPER = Color(0xFFFCF8EF)

// cubic-bezier(.3,.7,.2,1) for the tonearm swing.
private val ARM_EASE = CubicBezierEasing(0.3f, 0.7f, 0.2f, 1.0f)

private val ARM_PATH = Path().apply {
    moveTo(PIVOT_X, PIVOT_Y)
    lineTo(262.0f, DISC_Y)
    quadraticTo(258.0f, 182.0f, 236.0f, 204.0f)
}

private val NAME = buildAnnotatedString {
    withStyle(SpanStyle(color = PAPER)) { append("خاطره ") }
    withStyle(SpanStyle(color = GOLD_300)) { append("بازی") }
}

/**
 * The system-wide "remove animations" setting (developer options sets the
 * animator scales to 0). Read once and remembered.
 */
@Composable
private fun reducedMotion(): Boolean {
    val context = LocalContext.current
    return remember {
        // 1f is the fallback when the setting is absent.
        val scale = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        )
        // Only an exact 0 counts as reduced motion; a scale of 0.5 still animates. The value is
        // remembered without keys, so a change to the setting is not seen while this stays
        // composed.
        scale == 0f
    }
}

/**
 * @param height the largest height the deck may take; it also shrinks to
 *   fit the available height and width, keeping its aspect ratio.
 */
@Composable
fun RecordPlayer(
    state: RecordState,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val kb = LocalKb.current
    val reducedMotion = reducedMotion()

    // The rotation source of truth: a driver advanced off frame deltas,
    // mirrored into a State so the disc reads one float.
    val turntable = remember { Turntable() }
    // Seeded with the driver's angle so the first frame draws the disc where the turntable already
    // is.
    val angle = remember { mutableFloatStateOf(turntable.angle) }

    // Re-keyed on the state and the motion setting: it retargets the driver
    // when the state changes, then steps it frame by frame until it settles.
    LaunchedEffect(state, reducedMotion) {
        // With animations off, the effect neither ramps nor steps, so the disc keeps whatever
        // angle it last had. A change of state cancels a running loop mid-ramp and leaves the
        // turntable where that loop stepped it.
        if (reducedMotion) return@LaunchedEffect
        val target = when (state) {
            RecordState.Playing -> 1f
            RecordState.Paused -> 0f
            RecordState.Stopping -> 0f
            RecordState.Idle -> 0f
        }
        val rampMs = when (state) {
            RecordState.Playing -> 450 // spin up
            RecordState.Paused -> 700 // spin down to a stop
            RecordState.Stopping -> 1200 // let it spin down
            RecordState.Idle -> 0 // hold still
        }
        turntable.ramp(target, rampMs)
        // -1 marks that there is no previous frame. The first frame only records its timestamp, so
        // no step is taken from an unrelated time base.
        var last = -1L
        while (turntable.moving) {
            withFrameNanos { nanos ->
                if (last >= 0L) {
                    // Clamp so a jank frame can't fling the disc across the
                    // ramp in one oversized step.
                    turntable.step(((nanos - last) / 1_000_000_000f).coerceAtMost(0.1f))
                }
                last = nanos
                angle.floatValue = turntable.angle
            }
        }
        // If the turntable is not moving right after ramp (for instance Idle with a 0 ms ramp),
        // the loop never runs and this write is the only one that publishes the angle.
        angle.floatValue = turntable.angle
    }

    // The tonearm rests on the record while playing or paused and swings
    // back to rest otherwise.
    val armAngle = animateFloatAsState(
        targetValue = if (state == RecordState.Playing || state == RecordState.Paused) {
            0f
        } else {
            ARM_UP
        },
        animationSpec = if (reducedMotion) {
            // With animations off, the arm jumps straight to its target.
            snap()
        } else {
            tween(700, easing = ARM_EASE)
        },
        label = "arm",
    )

    // The power LED colour follows the state.
    val ledTarget = when (state) {
        RecordState.Playing -> TURQ_300
        RecordState.Paused -> GOLD_300
        else -> kb.deep600
    }
    val led = animateColorAsState(ledTarget, tween(300), label = "led")

    val appName = stringResource(R.string.app_name)
    val recordLabel = stringResource(
        R.string.record_label,
        appName,
        stringResource(
            when (state) {
                RecordState.Playing -> R.string.record_playing
                RecordState.Paused -> R.string.record_paused
                RecordState.Idle -> R.string.record_idle
                RecordState.Stopping -> R.string.record_stopping
            },
        ),
    )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Colour of the speed marking, hard-coded per theme like the gold block.
    val labelColor = if (kb.dark) Color(0xFFDCC2CF) else Color(0xFFE6D3DC)

    BoxWithConstraints(
        modifier = modifier.semantics {
            // The whole deck is announced as one description naming the app and the current state.
            contentDescription = recordLabel
        },
    ) {
        // The deck keeps its aspect ratio, so fit it to the measured box
        // height but never wider than the offered width.
        val targetHeight = minOf(height, maxHeight, maxWidth * (DECK_H / DECK_W))
        // Example: height 300dp in a 240dp-wide box gives targetHeight = min(300, 240 × 300/320 =
        // 225) = 225dp, so k = 0.75dp per unit and the deck is 240 × 225dp.
        val k = targetHeight / DECK_H // size of one deck unit
        // The record player is a hardware object: however the language runs,
        // the table, the tonearm and the jewel stay physically mounted the
        // same way.
        Ltr {
            Box(
                modifier = Modifier.size(DECK_W * k, targetHeight),
                contentAlignment = Alignment.TopStart,
            ) {
                // This box only casts the shadow. It uses the same rectangle and corner radius as
                // the plinth in drawDeck (4, 4, 312 × 292, radius 22), so the two must change
                // together.
                Box(
                    Modifier
                        .absoluteOffset(4f * k, 4f * k)
                        .size(312f * k, 292f * k)
                        .shadow(
                            elevation = 14f * k,
                            shape = RoundedCornerShape(22f * k),
                            ambientColor = Color.Black,
                            spotColor = Color.Black,
                        ),
                )
                Canvas(Modifier.fillMaxSize()) {
                    // The canvas fills a box of DECK_W·k by targetHeight, so this is k in pixels.
                    val s = size.height / DECK_H
                    // Scaling about Offset.Zero maps deck unit (x, y) to (x·s, y·s) measured from
                    // the top-left.
                    withTransform({ scale(s, s, Offset.Zero) }) {
                        drawDeck(
                            plinth = kb.deep800,
                            platter = kb.deep950,
                            led = led.value,
                            powered = state == RecordState.Playing,
                        )
                    }
                    val speed = measurer.measure(
                        text = AnnotatedString("33⅓"),
                        style = TextStyle(
                            color = labelColor,
                            fontSize = pxToSp(11f * s, density.density, density.fontScale),
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = Vazirmatn,
                        ),
                        layoutDirection = LayoutDirection.Ltr,
                    )
                    // Centred at x 286 with its baseline at y 244, the speed text sits just above
                    // the LED at (286, 262).
                    drawText(
                        textLayoutResult = speed,
                        topLeft = Offset(
                            x = 286f * s - speed.size.width / 2f,
                            y = 244f * s - speed.firstBaseline,
                        ),
                    )
                }

                val disc = 2f * (DISC_R * k)
                // 26 and 30 are DISC_X − DISC_R and DISC_Y − DISC_R (146 − 120, 150 − 120), so the
                // disc box sits exactly on the platter drawn in drawDeck. These literals do not
                // follow the constants and must change with them.
                val discX = 26f * k
                val discY = 30f * k
                if (reducedMotion && state == RecordState.Playing) {
                    // The glow box extends glow units past the disc on every side, so the glow and
                    // the disc share one centre.
                    val glow = 26f * k
                    LabelGlow(
                        k,
                        Modifier
                            .absoluteOffset(discX - glow, discY - glow)
                            .size(glow * 2f + disc),
                    )
                }

                Box(
                    modifier = Modifier
                        .absoluteOffset(discX, discY)
                        .size(disc)
                        .graphicsLayer {
                            // The angle is read inside the graphicsLayer block, so each frame only
                            // updates the layer's rotation. RecordPlayer is not recomposed and the
                            // vinyl and label canvases are not redrawn.
                            rotationZ = angle.floatValue
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(Modifier.fillMaxSize()) { drawVinyl() }
                    LogoRound(0.46f * disc)
                }

                // Same bounds as the disc but outside the rotated layer, so the sheen and the idle
                // dimming stay fixed while the grooves turn beneath them.
                Canvas(Modifier.absoluteOffset(discX, discY).size(disc)) {
                    drawSheen()
                    if (state == RecordState.Idle) drawCircle(Color.Black.copy(alpha = 0.10f))
                }

                if (reducedMotion && state == RecordState.Playing) {
                    Equaliser(
                        k,
                        Modifier.absoluteOffset(22f * k, targetHeight - 18f * k - 30f * k),
                    )
                }

                // Drawn last so the arm lies over the disc and the sheen.
                Canvas(Modifier.fillMaxSize()) {
                    val s = size.height / DECK_H
                    withTransform({
                        scale(s, s, Offset.Zero)
                        // The rotation is composed inside the scale, so the pivot is given in deck
                        // units.
                        rotate(armAngle.value, Offset(PIVOT_X, PIVOT_Y))
                    }) {
                        drawArm(kb.deep800)
                    }
                }
            }
        }
    }
}

/**
 * px / density gives dp, and dividing by fontScale cancels the user's font scale, so the text
 * renders at the pixel size asked for. Example: 22px at density 2 and fontScale 1.3 gives about
 * 8.46sp, which renders as 8.46 × 1.3 × 2 = 22px.
 */
private fun pxToSp(px: Float, density: Float, fontScale: Float) = (px / density / fontScale).sp

private fun DrawScope.drawDeck(
    plinth: Color,
    platter: Color,
    led: Color,
    powered: Boolean,
) {
    // plinth, gold bezel and inner engraving
    drawRoundRect(
        color = plinth,
        topLeft = Offset(4f, 4f),
        size = Size(312f, 292f),
        cornerRadius = CornerRadius(22f),
    )
    drawRoundRect(
        color = GOLD_500,
        topLeft = Offset(4f, 4f),
        size = Size(312f, 292f),
        cornerRadius = CornerRadius(22f),
        style = Stroke(2.5f),
    )
    drawRoundRect(
        color = GOLD_500.copy(alpha = 0.45f),
        topLeft = Offset(12f, 12f),
        size = Size(296f, 276f),
        cornerRadius = CornerRadius(16f),
        style = Stroke(1f),
    )

    // platter, its gold ring and the 48 ticks around it
    val discCentre = Offset(DISC_X, DISC_Y)
    // The platter radius of 126 against the vinyl's 120 leaves a 6-unit rim visible around the
    // disc.
    drawCircle(platter, 126f, center = discCentre)
    drawCircle(GOLD_400.copy(alpha = 0.55f), 126f, center = discCentre, style = Stroke(2f))
    // 48 ticks × 7.5° make a full turn. Each tick spans x 145–147 (centred on DISC_X) and y 21–26,
    // that is 124 to 129 units from the centre, straddling the 126 ring.
    for (i in 0 until 48) {
        rotate(i * 7.5f, discCentre) {
            drawRoundRect(
                color = GOLD_400.copy(alpha = 0.5f),
                topLeft = Offset(145f, 21f),
                size = Size(2f, 5f),
                cornerRadius = CornerRadius(1f),
            )
        }
    }

    // power LED, with a soft halo while playing
    if (powered) {
        drawCircle(led.copy(alpha = 0.35f), 10f, center = Offset(286f, 262f))
    }
    drawCircle(led, 6f, center = Offset(286f, 262f))

    // tonearm pivot: deck-coloured so the arm reads as mounted, not floating
    drawCircle(plinth, 20f, center = Offset(PIVOT_X, PIVOT_Y))
    drawCircle(GOLD_500, 20f, center = Offset(PIVOT_X, PIVOT_Y), style = Stroke(2f))
    drawCircle(GOLD_400, 8f, center = Offset(PIVOT_X, PIVOT_Y))

    // small pad on the right edge
    drawRoundRect(
        color = plinth,
        topLeft = Offset(296f, 120f),
        size = Size(10f, 34f),
        cornerRadius = CornerRadius(5f),
    )
    drawRoundRect(
        color = GOLD_500,
        topLeft = Offset(296f, 120f),
        size = Size(10f, 34f),
        cornerRadius = CornerRadius(5f),
        style = Stroke(1.5f),
    )
}

private fun DrawScope.drawArm(plinth: Color) {
    drawPath(ARM_PATH, GOLD_300, style = Stroke(5f, cap = StrokeCap.Round))
    drawPath(ARM_PATH, GOLD_700.copy(alpha = 0.6f), style = Stroke(1.4f, cap = StrokeCap.Round))
    // headshell at the stylus end
    val cartridge = Offset(233f, 204f)
    // The headshell rect (x 222–244, y 198–211) is centred near (233, 204.5), so it turns about
    // its own centre near the arm's end at (236, 204).
    withTransform({ rotate(38f, cartridge) }) {
        drawRoundRect(
            color = GOLD_400,
            topLeft = Offset(222f, 198f),
            size = Size(22f, 13f),
            cornerRadius = CornerRadius(3f),
        )
    }
    // pivot cap
    drawCircle(plinth, 5f, center = Offset(PIVOT_X, PIVOT_Y))
}

/**
 * The 200-unit SVG space scaled to whatever size the disc is drawn at:
 * groove rings and a pressed edge.
 */
private fun DrawScope.drawVinyl() {
    val k = size.minDimension / 200f
    val centre = center
    drawCircle(VINYL, 99f * k, center = centre)
    // Rings start at 44, just inside the label's rim. LogoRound is 0.46 of the disc, so its rim
    // radius is about 45.5 here and the label hides the innermost ring. r % 7 below 3.5 picks the
    // brighter alpha, giving alternating bands.
    var r = 44f
    while (r <= 96f) {
        drawCircle(
            color = Color.White.copy(alpha = if ((r % 7f) < 3.5f) 0.07f else 0.035f),
            radius = r * k,
            center = centre,
            style = Stroke(0.7f * k),
        )
        r += 2.6f
    }
    drawCircle(Color(0xFF2A2A33), 99f * k, center = centre, style = Stroke(1.2f * k))
}

/** The broken sweep sheen across the disc — fixed, so the disc visibly turns under it. */
private fun DrawScope.drawSheen() {
    val outer = size.minDimension / 2f
    val transparent = Color.Transparent
    val sheen = Brush.sweepGradient(
        0.00f to transparent,
        0.08f to transparent,
        0.13f to Color.White.copy(alpha = 0.16f),
        0.20f to transparent,
        0.52f to transparent,
        0.58f to Color.White.copy(alpha = 0.10f),
        0.66f to transparent,
        1.00f to transparent,
        center = center,
    )
    // The ring covers radii from inner to outer. With outer 100 it has radius 74.5 and stroke 51,
    // spanning 49 to 100.
    val inner = 0.49f * outer
    // Drawn as a ring between the label and the disc edge, turned by 120°.
    withTransform({ rotate(120f, center) }) {
        drawCircle(sheen, radius = (outer + inner) / 2f, style = Stroke(outer - inner))
    }
}

/**
 * A gold halo around the disc: solid from the disc edge, fading over the
 * next 3 units and gone 26 units out.
 */
@Composable
private fun LabelGlow(u: Dp, modifier: Modifier) {
    Canvas(modifier) {
        val unit = u.toPx()
        // The box reaches 26 units past the disc on every side.
        val disc = size.minDimension / 2f - 26f * unit
        val end = disc + 26f * unit
        drawCircle(
            brush = Brush.radialGradient(
                0.00f to GOLD_300.copy(alpha = 0.35f),
                disc / end to GOLD_300.copy(alpha = 0.35f),
                (disc + 3f * unit) / end to GOLD_300.copy(alpha = 0.22f),
                1.00f to Color.Transparent,
                center = center,
                radius = end,
            ),
            radius = end,
        )
    }
}

/** Five static turquoise bars of fixed heights. */
@Composable
private fun Equaliser(u: Dp, modifier: Modifier) {
    val heights = floatArrayOf(0.60f, 1.00f, 0.45f, 0.80f, 0.55f)
    Canvas(modifier.size(41f * u, 30f * u)) {
        // At 41 units wide a slot is 5 units. Bars are 5 wide at a stride of 1.6 slots (8 units),
        // so the fifth bar ends at 37 units.
        val slot = size.width / 8.2f // 5 bars across the fitted width
        heights.forEachIndexed { i, frac ->
            val h = size.height * frac
            val dy = size.height - h
            drawRoundRect(
                color = TURQ_300,
                topLeft = Offset(i * slot * 1.6f, dy),
                size = Size(slot, h),
                cornerRadius = CornerRadius(slot * 0.4f),
            )
        }
    }
}

/**
 * The round label printed on the vinyl: a crimson disc with a gold rim, the
 * Shamseh mark, the word-mark, the centre hole, the Latin tagline and a
 * small star, all in a 200-unit space.
 */
@Composable
fun LogoRound(size: Dp, modifier: Modifier = Modifier) {
    val shamseh = painterResource(R.drawable.logo_shamseh)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    Canvas(modifier.size(size)) {
        drawLogoRound(
            this.size.minDimension / 200f, // 200-unit SVG space
            shamseh,
            measurer,
            density.density,
            density.fontScale,
        )
    }
}

private fun DrawScope.drawLogoRound(
    k: Float,
    shamseh: Painter,
    measurer: TextMeasurer,
    density: Float,
    fontScale: Float,
) {
    // Maps a point in the 200-unit label space to pixels.
    fun o(x: Float, y: Float) = Offset(x * k, y * k)

    val centre = o(100f, 100f)

    // Rim + centre label
    drawCircle(GOLD_600, 99f * k, center = centre)
    drawCircle(CRIMSON, 96f * k, center = centre)
    drawCircle(GOLD_300, 96f * k, center = centre, style = Stroke(3f * k))
    drawCircle(
        GOLD_300.copy(alpha = 0.55f),
        88f * k,
        center = centre,
        style = Stroke(1.2f * k, pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.5f * k, 3.5f * k))),
    )

    // The Shamseh mark, painted into a 31×31 slot above the word-mark.
    val sun = 31f * k
    // 84.5 + 31/2 = 100, so the mark is centred on the label's vertical axis and spans y 17 to 48.
    translate(left = 84.5f * k, top = 17f * k) {
        with(shamseh) { draw(size = Size(sun, sun)) }
    }

    // The word-mark, baseline at 76/200.
    val word = measurer.measure(
        text = NAME,
        style = TextStyle(
            fontSize = pxToSp(29f * k, density, fontScale),
            fontWeight = FontWeight.Black,
            fontFamily = Vazirmatn,
        ),
        layoutDirection = LayoutDirection.Rtl,
    )
    drawText(
        textLayoutResult = word,
        topLeft = Offset(
            x = centre.x - word.size.width / 2f,
            y = 76f * k - word.firstBaseline,
        ),
    )

    // Centre hole.
    drawCircle(GOLD_300, 9.5f * k, center = centre, style = Stroke(1.6f * k))
    drawCircle(VINYL, 4.2f * k, center = centre)

    // The tagline, LTR: subtracting one letter-spacing re-centres the
    // tracked glyphs under the word-mark.
    val tracking = 2.6f * k
    val tagline = measurer.measure(
        text = AnnotatedString("KHATEREH BAZI"),
        style = TextStyle(
            color = GOLD_300,
            fontSize = pxToSp(11.5f * k, density, fontScale),
            fontWeight = FontWeight.ExtraBold,
            fontFamily = Vazirmatn,
            letterSpacing = pxToSp(tracking, density, fontScale),
        ),
        layoutDirection = LayoutDirection.Ltr,
    )
    drawText(
        textLayoutResult = tagline,
        topLeft = Offset(
            x = centre.x - (tagline.size.width - tracking) / 2f,
            y = 130f * k - tagline.firstBaseline,
        ),
    )

    // An eight-pointed star below the tagline, flanked by four dots.
    val star = Path()
    // Sixteen vertices 22.5° apart alternate between radius 7 and 3.2, starting straight up
    // (−90°). This gives eight points around (100, 155).
    for (i in 0 until 16) {
        val a = Math.toRadians(i * 22.5 - 90).toFloat()
        val r = if (i % 2 == 0) 7f else 3.2f
        val p = o(cos(a) * r + 100f, r * sin(a) + 155f)
        if (i == 0) star.moveTo(p.x, p.y) else star.lineTo(p.x, p.y)
    }
    star.close()
    drawPath(star, GOLD_300)
    // The dots mirror in pairs about x 100, the label's centre.
    drawCircle(GOLD_300, 1.8f * k, center = o(80f, 153f))
    drawCircle(GOLD_300, 1.8f * k, center = o(120f, 153f))
    drawCircle(GOLD_300, 1.4f * k, center = o(66f, 147f))
    drawCircle(GOLD_300, 1.4f * k, center = o(134f, 147f))
}
