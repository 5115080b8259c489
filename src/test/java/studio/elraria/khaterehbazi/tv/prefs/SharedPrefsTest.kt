/*
 * Checks SharedPrefs on Robolectric's application: its defaults, values written through one
 * instance and read back by a fresh one, null removing a stored value, and which stored keys a
 * saved room needs before it loads.
 */
package studio.elraria.khaterehbazi.tv.prefs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPrefsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Defaults are language "fa", theme "dark" and no saved room.
     */
    @Test fun choicesOutliveTheInstanceAndNullClears() {
        val first = SharedPrefs(app)
        assertEquals("fa", first.language)
        assertEquals("dark", first.theme)
        assertNull(first.savedRoom)
        first.language = "en"
        first.theme = "light"
        first.baseUrlOverride = "demo-full"
        first.appKeyOverride = "k"
        first.guestToken = "g1"
        first.savedRoom = SavedRoom("K7QM", "t", "https://kb.example/K7QM")

        // A new instance over the same application reads the same stored values, so everything
        // written through the first instance must come back.
        val next = SharedPrefs(app)
        assertEquals(listOf("en", "light", "demo-full", "k", "g1"),
            listOf(next.language, next.theme, next.baseUrlOverride, next.appKeyOverride, next.guestToken))
        assertEquals(SavedRoom("K7QM", "t", "https://kb.example/K7QM"), next.savedRoom)
        next.savedRoom = null
        next.baseUrlOverride = null
        next.guestToken = null
        assertNull(SharedPrefs(app).savedRoom)
        assertNull(SharedPrefs(app).baseUrlOverride)
        assertNull(SharedPrefs(app).guestToken)
    }

    /**
     * Writes the keys straight into the "kb" preferences file: a room code alone loads no room,
     * and once the token is added the room loads with an empty link.
     */
    @Test fun aRoomNeedsItsCodeAndTokenButNotItsLink() {
        val raw = app.getSharedPreferences("kb", 0)
        raw.edit().putString("room.code", "K7QM").commit()
        assertNull(SharedPrefs(app).savedRoom)
        raw.edit().putString("room.token", "t").commit()
        assertEquals(SavedRoom("K7QM", "t", ""), SharedPrefs(app).savedRoom)
    }
}
