package com.brimelio.android.internal

import android.app.LocaleConfig
import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import com.brimelio.android.BrimeLioAndroidConfig
import java.util.Locale

/**
 * Tracks the device's locale and the Android 13+ app-specific language selected with
 * [android.app.LocaleManager]. All reads are best-effort and degrade to `null`
 * rather than throwing.
 */
internal class BrimeLioLocales(
    private val context: Context,
    private val config: BrimeLioAndroidConfig,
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
            if (override != null) return toSupportedLocales(override)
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
            toSupportedLocales(config)
        } catch (e: Throwable) {
            // Without a declared config the app language falls back to reporting the
            // app-specific locale as is.
            config.logger.log("Error reading the locale config: $e.")
            null
        }
}
