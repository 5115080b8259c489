package studio.elraria.khaterehbazi.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The palette, behind one named slot per role.
 */
data class KbColors(
    val dark: Boolean,
    val bg: Color, val surface: Color, val surface2: Color, val surfaceSunk: Color,
    val text: Color, val text2: Color,
    val primary: Color, val onPrimary: Color, val accent: Color,
    val hot: Color, val hotPress: Color, val hotEdge: Color, val hotInk: Color, val hotRim: Color, val onHot: Color,
    val ctlEdge: Color,
    val sel: Color, val off: Color, val onOff: Color,
    val ok: Color, val okBg: Color, val bad: Color, val badBg: Color,
    val focus: Color,
    val stage: Color, val onStage: Color, val onStage2: Color, val stPanel: Color, val line: Color,
    val deep950: Color, val deep800: Color, val deep700: Color, val deep600: Color,
    val gold700: Color, val gold500: Color, val gold400: Color, val gold300: Color,
    val goldInk: Color, val cardPaper: Color, val cardInk: Color, val cardInk2: Color, val cardFrame: Color,
    val girih: Color,
    // the colours available for player avatars
    val avatars: List<Color>,
)
