/*
 * Equality includes id, so the same code with a new id differs.
 */
package studio.elraria.khaterehbazi.tv.state

data class Notice(val code: String, val id: Long)
