package com.posthog.android.internal

import android.app.LocaleConfig
import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.annotation.RequiresApi
import com.posthog.android.PostHogAndroidConfig
import java.util.Locale

/**
 * Tracks the device's locale and the Android 13+ app-specific language selected with
 * [android.app.LocaleManager]. All reads are best-effort and degrade to `null`
 * rather than throwing.
 */
internal class PostHogLocales(
    private val context: Context,
    private val config: PostHogAndroidConfig,
) {
    /**
     * Written by refresh() and read by the getters without locking, so each write must be visible
     * to other threads.
     */
    @Volatile
    private var systemLocales: LocaleList? = null

    @Volatile
    private var applicationLocales: LocaleList? = null

    @Volatile
    private var supportedLocales: SupportedLocales? = null

    /**
     * The `LocaleConfig` declared by the app, read once on first use.
     * `null` before API 33 and when it cannot be read.
     */
    private val declaredLocales: SupportedLocales? by lazy {
        // A failed read is cached as null too, so the declared config is never read again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) readDeclaredLocales() else null
    }

    /**
     * Re-reads the system and app-specific locales. When `detectAppLanguage` is enabled and
     * either of them changed, the locales the app supports are read again as well.
     */
    fun refresh() {
        try {
            // Before API 33 nothing is stored, so deviceLocaleTag() falls back to the Resources
            // locale and appLanguage() returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            val localeManager = context.getSystemService(LocaleManager::class.java) ?: return
            val currentSystem = localeManager.systemLocales
            val currentApp = localeManager.applicationLocales
            // Compares against the previous read. The fields start null, so the first successful
            // refresh always counts as a change.
            val changed = currentSystem != systemLocales || currentApp != applicationLocales
            if (config.detectAppLanguage && changed) {
                // Must run before the new values are stored below, otherwise this change would not
                // be detected.
                supportedLocales = readSupportedLocales(localeManager)
            }
            systemLocales = currentSystem
            applicationLocales = currentApp
        } catch (e: Throwable) {
            // Catches everything so refresh() never throws. The previously stored locales are then
            // kept.
            config.logger.log("Error reading the locales: $e.")
        }
    }

    /** The device's primary BCP 47 locale tag, or `null` when it cannot be determined. */
    fun deviceLocaleTag(): String? {
        val primary =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // An empty list falls back to the Resources locale, just like a missing one.
                systemLocales?.takeUnless { it.isEmpty }?.get(0)
            } else {
                null
            } ?: resourcesLocale() // API 32 and below have no system-locale API.
        // "und" is the tag of an undetermined locale, such as Locale.ROOT, and is reported as
        // null.
        return primary?.withoutExtensions()?.toLanguageTag()?.takeUnless { it == "und" }
    }

    /**
     * The locale tag to report as the app language, or `null` when it cannot be
     * determined. Without supported locales (detection disabled or no readable
     * `LocaleConfig`) this is the app-specific locale as-is. Otherwise the app-specific
     * locale, or the primary system locale when none is set, is resolved against the
     * supported locales.
     */
    fun appLanguage(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null

        val selected = applicationLocales?.takeUnless { it.isEmpty }?.get(0)
        // Returns null when no app-specific locale is set.
        val supported = supportedLocales ?: return selected?.withoutExtensions()?.toLanguageTag()

        // No app-specific locale: fall back to the primary system locale.
        val preference = selected ?: systemLocales?.takeUnless { it.isEmpty }?.get(0) ?: return null
        return resolveAppLanguage(preference, supported)
    }

    /** The primary locale of the system `Resources`, used when no system locale list is known. */
    private fun resourcesLocale(): Locale? = Resources.getSystem().configuration.locales[0]

    private fun readSupportedLocales(localeManager: LocaleManager): SupportedLocales? {
        // On API 34+ prefer a per-app override, falling back to the declared config.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val override = localeManager.overrideLocaleConfig
            // An override takes precedence over the declared config.
            if (override != null) return override.toSupportedLocales()
        }
        // Reuse the cached read of the declared config.
        return declaredLocales
    }

    private fun readDeclaredLocales(): SupportedLocales? =
        try {
            val config =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    LocaleConfig.fromContextIgnoringOverride(context)
                } else {
                    @Suppress("DEPRECATION")
                    LocaleConfig(context)
                }
            config.toSupportedLocales()
        } catch (e: Throwable) {
            // Without a declared config the app language falls back to reporting the
            // app-specific locale as is.
            config.logger.log("Error reading the locale config: $e.")
            null
        }
}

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
