// Stand-in for the PostHog SDK at a version no registry serves.
package com.posthog.internal

/** The SDK's cached values, held in memory only, so nothing outlives the process. */
class PostHogMemoryPreferences {
    private val values = HashMap<String, Any>()

    @Synchronized
    fun getValue(key: String): Any? = values[key]

    @Synchronized
    fun setValue(key: String, value: Any) {
        values[key] = value
    }
}
