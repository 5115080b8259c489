/*
 * Holds a serializable range whose min defaults to 2 and whose max may be null.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

@Serializable
data class SettingRange(val min: Int = 2, val max: Int? = null)
