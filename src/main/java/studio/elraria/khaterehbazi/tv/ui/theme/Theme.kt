/*
 * Builds two color themes, a dark one and a light one, from a shared private palette, and declares
 * the Vazirmatn font family in four weights. KbTheme picks one theme from a boolean and provides
 * it through LocalKb, so composables inside it read that theme. Code outside any KbTheme gets
 * AnarDark as the default. kbText builds text styles on the same font family, with a line height
 * that depends on the size.
 */
package studio.elraria.khaterehbazi.tv.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

import studio.elraria.khaterehbazi.tv.R

// --- Base palette and the two themes built from it. ---

private val gold700 = Color(0xFF8A6216); private val gold600 = Color(0xFFA8791F)
/**
 * Within each hue, the shade number rises as the color gets darker: gold300 is the lightest gold
 * and gold700 the darkest. Both themes reuse these values, so changing one here changes both
 * themes.
 */
private val gold500 = Color(0xFFC9972F); private val gold400 = Color(0xFFDDB04F)
private val gold300 = Color(0xFFEBCB7C)
private val turq700 = Color(0xFF0E6E6B); private val turq500 = Color(0xFF1AA39E)
private val turq300 = Color(0xFF78D5CD); private val turq100 = Color(0xFFD6F1EE)
private val ivory50 = Color(0xFFFCF8EF); private val ivory100 = Color(0xFFF6EFDF)
private val ink900 = Color(0xFF16172A); private val ink500 = Color(0xFF5C5D78)
private val plum600 = Color(0xFF6A3A7E)

/**
 * Arguments are positional, so each color's role comes only from its place in KbColors' parameter
 * list. Adding, removing or reordering a parameter there shifts every later color here and in
 * GolnarLight. The first argument is true here and false in GolnarLight.
 */
val AnarDark = KbColors(
    true,
    Color(0xFF170C13), Color(0xFF23131D), Color(0xFF2D1A26),
    Color(0xFF11080E), Color(0xFFF5EDDC), Color(0xFFC8AEBB),
    gold400, Color(0xFF0E070B), gold400,
    Color(0xFF963B44), Color(0xFF7D3038),
    Color(0xFF63262D), Color(0xFFE57A85),
    Color(0xFFC4606B), Color.White, Color(0xFF8F7584),
    gold400, Color(0xFF33202B), Color(0xFFC8AEBB),
    turq300, Color(0x331AA39E),
    Color(0xFFF08C95), Color(0x38C0303F),
    turq500, Color(0xFF0E070B), ivory50,
    Color(0xFFDCC2CF), Color(0xFF1B1016),
    Color(0x29EBCB7C),
    Color(0xFF0E070B),
    Color(0xFF21111B),
    Color(0xFF311827),
    Color(0xFF4F2542),
    gold700, gold500, gold400, gold300, gold400,
    ivory100, ink900, ink500,
    Color(0xFF311827), Color(0x0FEBCB7C),
    listOf(Color(0xFF4F2542), turq700, Color(0xFF9B1E31), gold600, plum600),
)

/**
 * Passes its colors in the same order and count as AnarDark. Its trailing list also has five
 * colors, keeping turq700, gold600 and plum600 in the same slots.
 */
val GolnarLight = KbColors(
    false,
    Color(0xFFF5EEE4), Color(0xFFFFFAF3), Color(0xFFFBF4EA),
    Color(0xFFEDE2D2), Color(0xFF22171C), Color(0xFF6E5F66),
    Color(0xFF5E2C48), Color.White, gold500,
    Color(0xFF963B44), Color(0xFF7D3038),
    Color(0xFF63262D), Color(0xFF963B44),
    Color(0xFF963B44), Color.White, Color(0xFF8B6A7A),
    gold600, Color(0xFFE6D9C8), Color(0xFF6E5F66),
    turq700, turq100,
    Color(0xFF7D3038), Color(0xFFF3E0E1),
    turq500, Color(0xFFEFE5D7), Color(0xFF22171C),
    Color(0xFF6E5F66), Color(0xFFFBF5EC),
    Color(0x294A2239),
    Color(0xFF2A1220),
    Color(0xFF4A2239),
    Color(0xFF5E2C48),
    Color(0xFF7A3C5F),
    gold700, gold500, gold400, gold300, gold700,
    ivory50, ink900, ink500,
    Color(0xFF5E2C48), Color(0x124A2239),
    listOf(Color(0xFF2A3F92), turq700, Color(0xFF7D3038), gold600, plum600),
)

// --- Fonts. ---

val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_400, FontWeight.Normal),
    Font(R.font.vazirmatn_700, FontWeight.Bold),
    Font(R.font.vazirmatn_800, FontWeight.ExtraBold),
    Font(R.font.vazirmatn_900, FontWeight.Black),
)

// --- Composition local. The default is AnarDark; KbTheme overrides it. ---

val LocalKb = staticCompositionLocalOf<KbColors> { AnarDark }

/**
 * App theme provider. [dark] picks Anar (dark) or Golnar (light) and exposes it through [LocalKb]
 * for the rest of the UI to read raw roles.
 */
@Composable
fun KbTheme(dark: Boolean, content: @Composable () -> Unit) {
    val kb = if (dark) AnarDark else GolnarLight
    // Because LocalKb is a static composition local, switching dark recomposes all of content, not
    // only the parts that read LocalKb.
    CompositionLocalProvider(LocalKb provides kb, content)
}

/**
 * Builds a [TextStyle] from the Vazirmatn family. Line height is 1.2× the size for sizes of 28 and up,
 * 1.4× below that.
 */
fun kbText(size: TextUnit, weight: FontWeight = FontWeight.Normal, color: Color = Color.Unspecified): TextStyle =
    TextStyle(fontFamily = Vazirmatn, fontWeight = weight, fontSize = size, color = color,
        lineHeight = size * (if (size.value >= 28f) 1.2f else 1.4f))
