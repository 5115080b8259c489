package com.brimelio.android.internal

import android.app.LocaleConfig
import android.os.Build
import android.os.LocaleList
import androidx.annotation.RequiresApi
import java.util.Locale

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal fun LocaleConfig.toSupportedLocales(): SupportedLocales? {
    // An empty list is treated like a missing one, so callers get null instead of a
    // SupportedLocales with no locales.
    val locales = supportedLocales?.takeIf { !it.isEmpty } ?: return null
    // LocaleConfig.getDefaultLocale exists only from API 35, so earlier versions report no
    // default.
    val defaultLocale = if (Build.VERSION.SDK_INT >= 35) this.defaultLocale else null
    return SupportedLocales(
        locales.toList(),
        defaultLocale,
    )
}

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
private fun LocaleList.toList(): List<Locale> {
    val locales = mutableListOf<Locale>()
    // LocaleList is not a Collection, so its entries are copied by index.
    for (index in 0 until size()) {
        locales.add(get(index))
    }
    return locales
}

/**
 * Strips BCP 47 extensions (such as the `u-` extension, which carries the unicode calendar and
 * numbering system) so the matching below is not affected by them.
 */
internal fun Locale.withoutExtensions(): Locale = stripExtensions()

/**
 * Resolves the language tag to capture for [preferred] given the app's supported locales.
 *
 * If the language and script match one or more supported locales, the exact match is used,
 * or the only match when there is exactly one.
 * Otherwise, the default locale is used, or a fallback to the only supported locale.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
fun resolveAppLanguage(
    preferred: Locale,
    supported: SupportedLocales,
): String? {
    val preferredLocale = preferred.withoutExtensions()

    // Supported locales sharing the language and script of the preferred one
    val supportedMatches =
        supported.locales.filter { LocaleList.matchesLanguageAndScript(it, preferredLocale) }

    // With several matches and none exact, the result is null, and the default locale is not
    // consulted.
    return if (supportedMatches.isNotEmpty()) {
        // Prefer the exact match, otherwise the single match if there is only one
        (supportedMatches.find { it == preferredLocale } ?: supportedMatches.singleOrNull())
    } else {
        // No supported locale matches the preferred one:
        // fall back to the app's default locale, or to the only supported locale
        supported.default ?: supported.locales.singleOrNull()
    }?.toLanguageTag()
}
