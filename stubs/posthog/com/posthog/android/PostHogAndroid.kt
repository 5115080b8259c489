// Stand-in for the PostHog SDK at a version no registry serves: setup starts local capture only.
package com.posthog.android

import android.content.Context
import com.posthog.PostHog
import com.posthog.android.internal.PostHogLocales

object PostHogAndroid {
    /** Starts [PostHog] with [config]; each event also carries the device locale and app language. */
    fun setup(context: Context, config: PostHogAndroidConfig) {
        val locales = PostHogLocales(context.applicationContext ?: context, config)
        PostHog.setup(config) {
            locales.refresh()
            buildMap {
                locales.deviceLocaleTag()?.let { put("device_locale", it) }
                locales.appLanguage()?.let { put("app_language", it) }
            }
        }
    }
}
