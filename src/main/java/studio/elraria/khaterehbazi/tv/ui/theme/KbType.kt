package studio.elraria.khaterehbazi.tv.ui.theme

import androidx.compose.ui.unit.sp

/**
 * Type scale (sp). Screens compose from this scale only.
 */
object KbType {
    val hero = 50.sp
    val xxl = 38.sp
    val xl = 28.sp
    val lg = 21.sp
    val md = 16.sp
    val sm = 14.sp
    val xs = 12.sp
    /**
     * Same size as sm but a separate name, so either can change alone.
     */
    val room = 14.sp
    val outcome = 21.sp
}
