package studio.elraria.khaterehbazi.tv

import android.app.Application
import studio.elraria.khaterehbazi.tv.telemetry.AnrReports
import studio.elraria.khaterehbazi.tv.telemetry.ErrorTracking

/**
 * Error tracking starts before the leftover ANR is reported, so that report runs with tracking
 * already set up.
 */
class KbApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Error tracking (PostHog): API key, app version, version code.
        ErrorTracking.start(this, "YOUR_POSTHOG_API_KEY", "0.5.0",
            MainViewModel.APP_VERSION)
        // Report an ANR left over from the previous run, if any.
        AnrReports.reportPrevious(this)
    }
}
