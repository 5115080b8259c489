/*
 * Holds a serializable label made of two required strings, fa and en.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class NameLabel(val fa: String, val en: String)
