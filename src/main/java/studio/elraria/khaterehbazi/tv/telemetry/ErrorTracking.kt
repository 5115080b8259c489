package studio.elraria.khaterehbazi.tv.telemetry

import android.app.Application
import com.posthog.PersonProfiles
import com.posthog.PostHog
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig
import com.posthog.internal.PostHogMemoryPreferences

/**
 * Error reports for the TV app, sent to PostHog. Events carry the super property
 * `service: android-tv` and a `release` built from the app version.
 */
internal object ErrorTracking {
    /** PostHog's ingest host. */
    const val HOST = "https://eu.i.posthog.com"

    /** Value of the `service` super property marking the app. */
    const val SERVICE = "android-tv"

    private const val PACKAGE = "studio.elraria.khaterehbazi"

    /**
     * Volatile because AnrReports reads it from another thread. It turns true only after setup and
     * both super properties are registered.
     */
    @Volatile var started = false
        private set

    /** The preference file name keyed by the token; deleted on [start]. */
    fun legacyPreferencesName(key: String): String = "posthog-android-${key.trim()}"

    /**
     * The PostHog config, or null when [key] is blank.
     */
    fun config(key: String): PostHogAndroidConfig? {
        // A blank key returns null, so start does nothing and started stays false.
        if (key.isBlank()) return null
        return PostHogAndroidConfig(apiKey = key.trim(), host = HOST).apply {
            // Only error tracking is on; every other automatic capture is off.
            captureApplicationLifecycleEvents = false
            captureScreenViews = false
            captureDeepLinks = false
            captureElementInteractions = false
            captureRageClicks = false
            captureDeadClicks = false
            sessionReplay = false
            surveys = false
            preloadFeatureFlags = false
            sendFeatureFlagEvent = false
            // Person data only for identified users.
            personProfiles = PersonProfiles.IDENTIFIED_ONLY
            disableGeoIp = true

            errorTrackingConfig.autoCapture = true
            errorTrackingConfig.captureNativeCrashes = true
            // Frames in this package count as in-app.
            errorTrackingConfig.inAppIncludes.add(PACKAGE)

            // PostHog's cached values are kept in memory only.
            cachePreferences = PostHogMemoryPreferences()
            reuseAnonymousId = false
        }
    }

    /** `versionName+versionCode`. */
    fun release(versionName: String, versionCode: Int) = "$versionName+$versionCode"

    /**
     * Sets up PostHog with error tracking and registers the `release` and `service` super
     * properties. A no-op when [key] is blank.
     */
    fun start(app: Application, key: String, versionName: String, versionCode: Int) {
        val config = config(key) ?: return
        // This runs before setup. The name uses the trimmed key, the same as the apiKey in config,
        // so a key with surrounding spaces still matches.
        app.deleteSharedPreferences(legacyPreferencesName(key))
        PostHogAndroid.setup(app, config)
        PostHog.register("release", release(versionName, versionCode))
        PostHog.register("service", SERVICE)
        // This is set last, so an ANR report is never sent before release and service are
        // registered.
        started = true
    }

}
