// Stand-in for the PostHog SDK at a version no registry serves. apiKey and host are kept but never
// contacted; the toggles other than errorTrackingConfig, detectAppLanguage and cachePreferences are
// kept only, since this stand-in captures nothing automatically but crashes.
package com.posthog.android

import android.util.Log
import com.posthog.PostHogErrorTrackingConfig
import com.posthog.PostHogLogger
import com.posthog.PersonProfiles
import com.posthog.internal.PostHogMemoryPreferences

class PostHogAndroidConfig(
    val apiKey: String,
    val host: String,
) {
    var captureApplicationLifecycleEvents = true
    var captureScreenViews = true
    var captureDeepLinks = true
    var captureElementInteractions = true
    var captureRageClicks = true
    var captureDeadClicks = true
    var sessionReplay = true
    var surveys = true
    var preloadFeatureFlags = true
    var sendFeatureFlagEvent = true
    var personProfiles = PersonProfiles.IDENTIFIED_ONLY
    var disableGeoIp = false
    var reuseAnonymousId = true

    /** Where cached values such as the super properties live; null means the SDK's own (memory here too). */
    var cachePreferences: PostHogMemoryPreferences? = null

    /** Resolves the app language against the locales the app declares (PostHogLocales). */
    var detectAppLanguage = true

    var logger: PostHogLogger = PostHogLogger { Log.d("PostHog", it) }

    val errorTrackingConfig = PostHogErrorTrackingConfig()
}
