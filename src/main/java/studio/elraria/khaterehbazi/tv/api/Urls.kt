package studio.elraria.khaterehbazi.tv.api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

/** [url] as given when it carries a scheme; otherwise a path under [baseUrl]. */
fun resolveUrl(baseUrl: String, url: String): String =
    if (SCHEME.containsMatchIn(url)) url else baseUrl.trimEnd('/') + "/" + url.removePrefix("/")

/** True when [url] is on the same server (scheme, host and port) as [baseUrl]. */
fun onServer(url: String, baseUrl: String): Boolean {
    val u = url.toHttpUrlOrNull() ?: return false
    val b = baseUrl.toHttpUrlOrNull() ?: return false
    return u.scheme == b.scheme && u.host == b.host && u.port == b.port
}

/** The backend's [headers] for a URL on its own server; nothing for any other URL. */
fun headersFor(url: String, baseUrl: String, headers: Map<String, String>): Map<String, String> =
    if (onServer(url, baseUrl)) headers else emptyMap()

/**
 * A typed server address as a base URL without a trailing slash, or null when it is not an
 * http(s) address. A bare host gets https.
 */
fun normalizeBaseUrl(typed: String): String? {
    val t = typed.trim()
    if (t.isEmpty()) return null
    val url = (if ("://" in t) t else "https://$t").toHttpUrlOrNull() ?: return null
    return url.toString().trimEnd('/')
}
