/*
 * Held in AppUi.guestOver: a URL with an optional code.
 */
package studio.elraria.khaterehbazi.tv.state

data class GuestOver(
    val url: String,
    val code: String?,
)
