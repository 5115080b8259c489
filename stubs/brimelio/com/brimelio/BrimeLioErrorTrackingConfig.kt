// Stand-in for the BrimeLio SDK, which no registry serves.
package com.brimelio

class BrimeLioErrorTrackingConfig {
    /** Captures uncaught exceptions through the default uncaught-exception handler. */
    var autoCapture = false

    /** Kept only: this stand-in has no native crash handler. */
    var captureNativeCrashes = false

    /** Package names whose frames are marked in-app. */
    val inAppIncludes = mutableListOf<String>()
}
