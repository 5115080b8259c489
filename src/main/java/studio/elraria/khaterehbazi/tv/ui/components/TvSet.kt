package studio.elraria.khaterehbazi.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.min

/** Outer width/height of the set, in tube units. */
const val TV_SET_WIDTH = 2.0f
/**
 * With a 2.0 wide, 1.4 tall set, a 400 x 300 dp canvas gives tubeFor = min(214.3, 200) = 200 dp,
 * so width is the limiting axis there.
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
    // Forced left-to-right so the set lays out the same in right-to-left locales; screen and
    // window content inherit this direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Column(
            modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Bottom alignment pins the shadow to the cabinet's foot; its 0.02 offset pushes it
            // just below, and at 1.8 wide it stays inside the 2.0 set.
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
                // Placed after the shadow so the cabinet paints over it.
                Cabinet(s, on, keyed, window, screen)
            }

            // Outside the shadow box, so the legs stack below the cabinet and shadow.
            Legs(s)
        }
    }
}
