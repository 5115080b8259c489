/*
 * Pairs a list of locales with a default locale that may be null.
 */
package com.posthog.android.internal

import java.util.Locale

class SupportedLocales(
    val locales: List<Locale>,
    val default: Locale?,
)
