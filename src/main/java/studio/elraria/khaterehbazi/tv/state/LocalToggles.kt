/*
 * Two display flags, both off by default.
 */
package studio.elraria.khaterehbazi.tv.state

data class LocalToggles(
    val showScores: Boolean = false,
    val showFinalReveal: Boolean = false,
)
