// Stand-in for the PostHog SDK at a version no registry serves.
package com.posthog

/** Where the SDK writes its own diagnostics. */
fun interface PostHogLogger {
    fun log(message: String)
}
