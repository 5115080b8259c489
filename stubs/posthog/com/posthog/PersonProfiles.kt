// Stand-in for the PostHog SDK at a version no registry serves: the value is kept in the config only.
package com.posthog

/** Which events build a person profile; this stand-in sends nothing, so it changes no capture. */
enum class PersonProfiles {
    IDENTIFIED_ONLY,
}
