package com.posthog.android.internal

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The vendored SDK part resolves the language tag to capture. */
@RunWith(RobolectricTestRunner::class)
class ResolveAppLanguageTest {
    private fun tag(preferred: String, vararg supported: String, default: String? = null) = resolveAppLanguage(
        Locale.forLanguageTag(preferred),
        SupportedLocales(supported.map(Locale::forLanguageTag), default?.let(Locale::forLanguageTag)),
    )

    @Test fun picksTheExactOrOnlyMatchElseTheDefault() {
        // The exact match wins among several; extensions such as the numbering system are ignored.
        assertEquals("en-GB", tag("en-GB", "en-US", "en-GB", "fa"))
        assertEquals("fa", tag("fa-u-nu-latn", "en", "fa"))
        // The only match with the same language and script, though another region.
        assertEquals("fa", tag("fa-IR", "en", "fa"))
        // No match: the app's default, else the only supported locale.
        assertEquals("en", tag("de", "en", "fa", default = "en"))
        assertEquals("fa", tag("de", "fa"))
        // Several matches, none exact: nothing is captured.
        assertNull(tag("en-AU", "en-US", "en-GB", default = "fa"))
    }
}
