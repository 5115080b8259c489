/*
 * Holds one serializable card record, with Persian and English titles, two year fields and
 * artists, plus helpers that pick a year by calendar and filter directors.
 */
package studio.elraria.khaterehbazi.tv.api

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so it alone must be present when decoding.
 */
@Serializable
data class Card(
    val id: String,
    val deck: String = "",
    val titleFa: String = "",
    val titleEn: String = "",
    val productionFa: String? = null,
    val productionEn: String? = null,
    val artists: List<CardArtist> = emptyList(),
    val yearShamsi: Int = 0,
    val yearGregorian: Int = 0,
    val category: String? = null,
    val nameIds: List<String> = emptyList(),
) {
    /**
     * Only the exact string "gregorian" picks yearGregorian; any other value falls back to
     * yearShamsi.
     */
    fun year(calendar: String): Int =
        if (calendar == "gregorian") yearGregorian else yearShamsi

    /**
     * Rebuilt on every access and matches the role case-sensitively.
     */
    val directors: List<CardArtist> get() = artists.filter { it.role == "director" }
}
