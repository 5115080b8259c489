// Stand-in for the BrimeLio SDK, which no registry serves. apiKey and host are kept but never
// contacted; the toggles other than errorTrackingConfig, detectAppLanguage and cachePreferences are
// kept only, since this stand-in captures nothing automatically but crashes.
package com.brimelio.android

import android.util.Log
import com.brimelio.BrimeLioErrorTrackingConfig
import com.brimelio.BrimeLioLogger
import com.brimelio.PersonProfiles
import com.brimelio.internal.BrimeLioMemoryPreferences

class BrimeLioAndroidConfig(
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
    var cachePreferences: BrimeLioMemoryPreferences? = null

    /** Resolves the app language against the locales the app declares (BrimeLioLocales). */
    var detectAppLanguage = true

    var logger: BrimeLioLogger = BrimeLioLogger { Log.d("BrimeLio", it) }

    val errorTrackingConfig = BrimeLioErrorTrackingConfig()
}
