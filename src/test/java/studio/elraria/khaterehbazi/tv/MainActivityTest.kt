/*
 * Drives the TV activity end to end under Robolectric through TvTestRig. The rig launches the
 * activity against a chosen backend prefs value ("demo", "demo-full" or "demo-scenes"), presses
 * remote keys and reads the Compose screens by their texts. Its view model exposes the controller,
 * prefs, audio and splash state that the assertions check beside the screen. The tests walk the
 * splash, landing, lobby, a playing round, the hidden server settings and the language toggle.
 */
package studio.elraria.khaterehbazi.tv

import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.DemoBackend
import studio.elraria.khaterehbazi.tv.api.HttpBackend
import studio.elraria.khaterehbazi.tv.api.ViewRound

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvTestRig.TV)
class MainActivityTest {
    private lateinit var rig: TvTestRig

    /**
     * Guarded because a test that throws before assigning the rig would otherwise fail again in
     * teardown on the uninitialized property.
     */
    @After fun tearDown() { if (::rig.isInitialized) rig.close() }

    /**
     * Read afresh on each access; null while there is no room or no state yet.
     */
    private val round get() = rig.vm.controller.ui.value.room?.state?.round

    @Test fun launchShowsSplashThenTheDemoLanding() {
        rig = TvTestRig("demo")
        assertFalse(rig.vm.splashDone.value)
        // Volume keys never skip the splash; any other key does, and its press is swallowed.
        rig.press(KeyEvent.KEYCODE_VOLUME_UP)
        assertFalse(rig.vm.splashDone.value)
        // Start has taken focus by now, so an unswallowed press would create a room.
        rig.idle(500)
        rig.skipSplash()
        assertTrue(rig.vm.splashDone.value)
        assertFalse(rig.vm.controller.ui.value.creating)
        rig.waitFor("landing") { rig.shows(rig.string(R.string.landing_start)) }
        // The launch locale lays out right to left; the language toggle test checks the flip to
        // left to right.
        assertEquals(View.LAYOUT_DIRECTION_RTL, rig.activity.window.decorView.layoutDirection)
    }

    @Test fun startCreatesADemoRoomAndShowsItsLobby() {
        rig = TvTestRig("demo")
        rig.skipSplash()
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rig.waitFor("lobby") { rig.shows(rig.string(R.string.lobby_start)) }
        // The demo backend hands out this fixed code, and the room is saved to prefs at once so
        // that a later launch can resume it.
        assertEquals("K7QM", rig.vm.controller.ui.value.room?.code)
        assertEquals("K7QM", rig.prefs.savedRoom?.roomCode)
        rig.waitFor("a player's seat") { rig.shows("Arash") }
    }

    @Test fun menuFiveTimesOpensServerSettingsWhichSaveAndSwitch() {
        rig = TvTestRig("demo-full")
        rig.skipSplash()
        repeat(4) { rig.press(KeyEvent.KEYCODE_MENU) }
        assertFalse(rig.vm.serverOpen.value)
        rig.press(KeyEvent.KEYCODE_MENU)
        rig.waitFor("server screen") { rig.shows(rig.string(R.string.server_title)) }

        // Field 0 is the address; a rejected address shows an error and leaves the saved override
        // untouched.
        rig.type(0, "not an address")
        rig.click(rig.string(R.string.server_save))
        assertTrue(rig.shows(rig.string(R.string.server_bad_address)))
        assertEquals("demo-full", rig.prefs.baseUrlOverride)

        // The demo button saves "demo", closes the screen and swaps the controller's backend
        // without a restart.
        rig.click(rig.string(R.string.server_demo))
        assertEquals("demo", rig.prefs.baseUrlOverride)
        assertFalse(rig.vm.serverOpen.value)
        assertTrue(rig.vm.controller.currentBackend is DemoBackend)
        rig.waitFor("landing") { rig.shows(rig.string(R.string.landing_start)) }
        rig.idle(500)
        repeat(5) { rig.press(KeyEvent.KEYCODE_MENU) }
        rig.type(0, "game.example")
        rig.type(1, "k1")
        rig.click(rig.string(R.string.server_save))
        assertEquals("https://game.example", rig.prefs.baseUrlOverride)
        assertEquals("k1", rig.prefs.appKeyOverride)
        val backend = rig.vm.controller.currentBackend as HttpBackend
        assertEquals("https://game.example", backend.baseUrl)
        assertEquals("k1", backend.headers["X-App-Key"])
    }

    @Test fun remoteKeysDriveTheRoundsAudioOnlyWhileItPlays() {
        rig = TvTestRig("demo-scenes")
        rig.skipSplash()
        assertEquals(AudioManager.STREAM_MUSIC, rig.activity.volumeControlStream)
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The scenes demo seats players from a background thread, hence the longer timeout and the
        // player count check beside the lobby text.
        rig.waitFor("two players", 40_000) {
            rig.shows(rig.string(R.string.lobby_start)) && (rig.vm.controller.ui.value.room?.state?.players?.size ?: 0) >= 2
        }
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rig.waitFor("a playing round") { round is ViewRound.Playing }
        rig.idle(100)
        // The scene clip is a one-second placeholder, so the checks start from a replay.
        val audio = rig.vm.audio
        assertTrue(rig.press(KeyEvent.KEYCODE_MEDIA_REWIND))
        assertFalse(audio.isPaused)
        rig.press(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertFalse(audio.isPaused)
        assertTrue(rig.press(KeyEvent.KEYCODE_MEDIA_PAUSE))
        assertTrue(audio.isPaused)
        // Pause and Play are not toggles: a second Pause keeps the clip paused; only Play-Pause
        // flips the state.
        rig.press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertTrue(audio.isPaused)
        rig.press(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertFalse(audio.isPaused)
        rig.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(audio.isPaused)
        rig.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(audio.isPaused)
        // Menu and Settings are consumed during a round without leaving the playing phase.
        assertTrue(rig.press(KeyEvent.KEYCODE_MENU))
        assertTrue(rig.press(KeyEvent.KEYCODE_SETTINGS))
        assertTrue(round is ViewRound.Playing)

        rig.vm.controller.send(Command.Reveal)
        rig.waitFor("the reveal") { round is ViewRound.Revealed }
        // Once revealed the clip is stopped, and Play is still consumed but does not restart it.
        rig.idle(1500)
        assertTrue(audio.isPaused)
        assertTrue(rig.press(KeyEvent.KEYCODE_MEDIA_PLAY))
        assertTrue(audio.isPaused)
    }

    @Test fun languageToggleRecreatesInEnglishLeftToRight() {
        rig = TvTestRig("demo")
        rig.skipSplash()
        val before = rig.activity
        rig.click(rig.string(R.string.lang_toggle))
        rig.idle(500)
        assertEquals("en", rig.prefs.language)
        // The toggle saves "en" and recreates the activity, so the rig now returns a new instance
        // with an English, left-to-right configuration.
        assertNotSame(before, rig.activity)
        assertEquals("en", rig.activity.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_LTR, rig.activity.window.decorView.layoutDirection)
        rig.waitFor("English landing") { rig.shows(rig.string(R.string.landing_start)) }
    }
}
