package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/** Cover art descriptor; `w`/`h` optional. */
@Serializable
data class CoverRef(
    val url: String,
    val w: Int? = null,
    val h: Int? = null,
)
