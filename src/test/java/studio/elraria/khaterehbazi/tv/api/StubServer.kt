package studio.elraria.khaterehbazi.tv.api

import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in game servers (stubs/server) the tests run against, as .ci/run starts them and
 * passes them in: stub.server (guest limit 2, an update APK, next round 1.5 s after a reveal),
 * stub.server.old (asks for app version 99) and the app key stub.key.
 */
object StubServer {
    val url get() = prop("stub.server")
    val oldUrl get() = prop("stub.server.old")
    val key get() = prop("stub.key")
    val client = OkHttpClient()

    private fun prop(name: String): String = System.getProperty(name)
        ?: throw AssertionError("System property $name is not set: start stubs/server as .ci/run does and pass -D$name")

    fun backend(url: String = this.url, key: String = this.key) = HttpBackend(url, key, 15, client)

    /** Seats a player the way a phone would join. */
    fun seat(code: String, name: String) {
        val body = """{"name":"$name"}""".toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url("$url/stub/rooms/$code/players").post(body).build()).execute()
            .use { assertEquals(201, it.code) }
    }

    /** Runs the main looper until [value] gives non-null, for up to [ms]. */
    fun <T> await(what: String, ms: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}
