package studio.elraria.khaterehbazi.tv.i18n

import androidx.compose.runtime.staticCompositionLocalOf

private const val FA_ZERO = '\u06f0'

/** Replaces the Latin digits in [text] with Farsi digits; returns it unchanged for [Digits.Latn]. */
fun digitsOf(text: String, digits: Digits): String {
    if (digits == Digits.Latn) return text
    // Each ASCII digit moves by the same offset, so '7' becomes FA_ZERO + 7; signs, separators and
    // other characters pass through.
    return buildString(text.length) { for (ch in text) append(if (ch in '0'..'9') ch + (FA_ZERO - '0') else ch) }
}

/** Formats this number with the given digit scheme. */
fun Int.fmt(digits: Digits): String = digitsOf(toString(), digits)

/** Digits scheme in effect: English always Latin; otherwise Latin only when the game asks for "latn". */
fun tvDigits(lang: String, gameDigits: String?): Digits =
    if (lang == "en" || gameDigits == "latn") Digits.Latn else Digits.Fa

/** Localized display string of a {fa,en} pair; a blank value falls back to the other one. */
fun localName(lang: String, fa: String, en: String): String =
    if (lang == "en") en.ifBlank { fa } else fa.ifBlank { en }

/** Locale-formatted name list: ["A","B","C"] → "A, B and C". */
fun joinNames(names: List<String>, sep: String, and: String): String = when {
    // A single name is returned as is, with no "and".
    names.isEmpty() -> ""
    names.size == 1 -> names[0]
    else -> names.dropLast(1).joinToString(sep) + and + names.last()
}

/**
 * The default Fa matches tvDigits for every language except "en".
 */
val LocalDigits = staticCompositionLocalOf { Digits.Fa }

/** Active language ("fa"/"en"). */
val LocalLang = staticCompositionLocalOf { "fa" }
