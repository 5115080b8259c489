// Stand-in for the PostHog SDK at a version no registry serves.
package com.posthog

class PostHogErrorTrackingConfig {
    /** Captures uncaught exceptions through the default uncaught-exception handler. */
    var autoCapture = false

    /** Kept only: this stand-in has no native crash handler. */
    var captureNativeCrashes = false

    /** Package names whose frames are marked in-app. */
    val inAppIncludes = mutableListOf<String>()
}
