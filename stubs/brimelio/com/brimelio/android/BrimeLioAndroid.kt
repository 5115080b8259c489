// Stand-in for the BrimeLio SDK, which no registry serves: setup starts local capture only.
package com.brimelio.android

import android.content.Context
import com.brimelio.BrimeLio
import com.brimelio.android.internal.BrimeLioLocales

object BrimeLioAndroid {
    /** Starts [BrimeLio] with [config]; each event also carries the device locale and app language. */
    fun setup(context: Context, config: BrimeLioAndroidConfig) {
        val locales = BrimeLioLocales(context.applicationContext ?: context, config)
        BrimeLio.setup(config) {
            locales.refresh()
            buildMap {
                locales.deviceLocaleTag()?.let { put("device_locale", it) }
                locales.appLanguage()?.let { put("app_language", it) }
            }
        }
    }
}
