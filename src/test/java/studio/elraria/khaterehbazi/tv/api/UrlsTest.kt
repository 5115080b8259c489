/*
 * Checks the URL helpers of the api package: normalizeBaseUrl turns typed text into a base URL or
 * rejects it, headersFor decides whether a request may carry the backend's headers, and resolveUrl
 * builds full URLs.
 */
package studio.elraria.khaterehbazi.tv.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrlsTest {
    /**
     * Surrounding whitespace and a trailing slash are dropped, a missing scheme becomes https, and
     * scheme and host are lowercased; blank text, a scheme other than http or https, or a space
     * inside all give null.
     */
    @Test fun normalizeBaseUrl() {
        assertEquals("https://kb.example", normalizeBaseUrl("  kb.example/ "))
        assertEquals("http://localhost:8765/kb", normalizeBaseUrl("http://localhost:8765/kb/"))
        assertEquals("https://kb.example", normalizeBaseUrl("HTTPS://KB.example"))
        assertNull(normalizeBaseUrl(" "))
        assertNull(normalizeBaseUrl("ftp://kb.example"))
        assertNull(normalizeBaseUrl("kb example"))
    }

    /**
     * Headers go out only when scheme, host and port match the base, whatever the path; http
     * instead of https or port 8443 is enough to drop them, and a non-http base such as "demo"
     * never gets them.
     */
    @Test fun headersGoOnlyToTheBackendsOwnServer() {
        val base = "https://kb.example/api"
        val headers = mapOf("X-App-Key" to "k")
        assertEquals(headers, headersFor("https://kb.example/media/1.mp3", base, headers))
        assertEquals(emptyMap<String, String>(), headersFor("https://cdn.example/1.mp3", base, headers))
        assertEquals(emptyMap<String, String>(), headersFor("http://kb.example/1.mp3", base, headers))
        assertEquals(emptyMap<String, String>(), headersFor("https://kb.example:8443/1.mp3", base, headers))
        assertEquals(emptyMap<String, String>(), headersFor("rawresource:///7", "demo", headers))
        // What the player asks for comes through Backend.absolute.
        assertEquals("https://kb.example/api/media/1.mp3", resolveUrl(base, "/media/1.mp3"))
        assertEquals("https://cdn.example/1.mp3", resolveUrl(base, "https://cdn.example/1.mp3"))
    }
}
