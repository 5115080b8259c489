package studio.elraria.khaterehbazi.tv.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.api.Card
import studio.elraria.khaterehbazi.tv.api.CardArtist
import studio.elraria.khaterehbazi.tv.i18n.LocalDigits
import studio.elraria.khaterehbazi.tv.i18n.LocalLang
import studio.elraria.khaterehbazi.tv.i18n.fmt
import studio.elraria.khaterehbazi.tv.i18n.localName
import studio.elraria.khaterehbazi.tv.ui.components.ScenePlate

// Builds the scene plate (kind, title, directors and year) for a card.
@Composable
private fun ScenePlateFor(card: Card, calendar: String, modifier: Modifier) {
    val digits = LocalDigits.current
    val lang = LocalLang.current
    val sep = stringResource(R.string.sep)
    // The altTitle check below compares against this localized title.
    val title = localName(lang, card.titleFa, card.titleEn)
    // Categories other than movie and series get a null kind, and the icon below follows the same
    // rule.
    val kind = when (card.category) {
        "movie" -> stringResource(R.string.kind_movie)
        "series" -> stringResource(R.string.kind_series)
        else -> null
    }
    val icon = when (card.category) {
        "movie" -> R.drawable.icon_film
        "series" -> R.drawable.icon_tv
        else -> null
    }
    // The title in the other language, shown only when it differs from the main one.
    val altTitle = (if (lang == "fa") card.titleEn else card.titleFa)
        .takeUnless { it.isBlank() || it == title }
    val directorLabel = stringResource(R.string.director_label)
    // Keyed on lang so the lambda captures the current language and is rebuilt only when the
    // language changes.
    val artistName = remember(lang) { { artist: CardArtist -> localName(lang, artist.fa, artist.en) } }
    // An empty directors list yields an empty string, which is passed on to the plate as null.
    val directors = card.directors.joinToString(sep, transform = artistName)
    ScenePlate(
        kind,
        icon,
        title,
        altTitle,
        directorLabel,
        directors.ifBlank { null },
        fmt(card.year(calendar), digits),
        // Non-Gregorian calendars also show the Gregorian year when it is known.
        if (calendar != "gregorian" && card.yearGregorian > 0) fmt(card.yearGregorian, digits) else null,
        Color(0xFFF3E7CF),
        Color(0xFF2A1A14),
        Color(0xFF8A5A1E),
        modifier,
    )
}
