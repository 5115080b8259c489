package studio.elraria.khaterehbazi.tv.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing and shape metrics. */
object KbSpace {
    /**
     * Steps rise unevenly from 4 to 32 dp, so neighbours are not evenly spaced.
     */
    val s1 = 4.dp
    val s2 = 6.dp
    val s3 = 8.dp
    val s4 = 12.dp
    val s5 = 16.dp
    val s6 = 22.dp
    val s7 = 32.dp

    /** Safe area insets. */
    val safeH = 48.dp
    val safeV = 27.dp

    val rSm = 6.dp
    val rMd = 10.dp
    val rLg = 15.dp

    /** Width of the TV focus ring. */
    val focusRing = 3.dp
}
