package studio.elraria.khaterehbazi.tv.ui.screens

import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.TvTestRig
import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.DemoBackend
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.ViewRound

/** The pause overlay and the exit dialog over a demo room. */
@RunWith(RobolectricTestRunner::class)
class OverlaysTest {
    private lateinit var rig: TvTestRig

    @After fun tearDown() { if (::rig.isInitialized) rig.close() }

    private fun s(id: Int) = rig.string(id)
    private val room: HostState? get() = rig.vm.controller.ui.value.room?.state

    /** Opens a demo room from the landing and waits until two players sit in its lobby. */
    private fun openLobby() {
        rig.waitFor("landing") { rig.shows(s(R.string.landing_start)) }
        rig.click(s(R.string.landing_start))
        rig.waitFor("two players") { (room?.players?.size ?: 0) >= 2 }
    }

    /** Back pressed in the topmost window (a dialog when one is open). */
    private fun backInTopWindow() {
        val top = WindowManagerGlobal.getInstance().windowViews.last()
        assertNotSame(rig.activity.window.decorView, top)
        val t = SystemClock.uptimeMillis()
        top.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        top.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        rig.idle(100)
    }

    /** Clicks the node showing [text] in the topmost window (the round's own controls lie below). */
    private fun clickInTopWindow(text: String) =
        rig.click(text, listOf(WindowManagerGlobal.getInstance().windowViews.last()))

    /** Whether the demo backend still holds the room (leaving keeps it, ending closes it). */
    private fun roomOpen(): Boolean = runBlocking {
        (rig.vm.controller.currentBackend as DemoBackend).resume("K7QM", "demo-token") is ApiResult.Ok
    }

    @Test fun pauseOverlayResumesAndItsBackOpensTheExitDialog() {
        rig = TvTestRig("demo")
        rig.skipSplash()
        openLobby()
        rig.click(s(R.string.lobby_start))
        rig.waitFor("a playing round") { room?.round is ViewRound.Playing && rig.shows(s(R.string.pause_game)) }

        rig.click(s(R.string.pause_game))
        rig.waitFor("the pause overlay") { room?.paused != null && rig.shows(s(R.string.paused_title)) }
        backInTopWindow()
        rig.waitFor("the exit dialog") { rig.shows(s(R.string.exit_title)) }
        assertFalse("the overlay hides under the exit dialog", rig.shows(s(R.string.paused_title)))
        rig.click(s(R.string.exit_stay))
        rig.waitFor("the overlay again") { rig.shows(s(R.string.paused_title)) && !rig.shows(s(R.string.exit_title)) }
        assertNotNull(room?.paused)

        clickInTopWindow(s(R.string.resume_game))
        rig.waitFor("resumed") { room?.paused == null && !rig.shows(s(R.string.paused_title)) }
        assertNotNull(room)
    }

    @Test fun exitDialogStaysLeavesOrEndsTheRoomForEveryone() {
        rig = TvTestRig("demo")
        rig.skipSplash()
        openLobby()

        rig.press(KeyEvent.KEYCODE_BACK)
        rig.waitFor("the exit dialog") { rig.shows(s(R.string.exit_title)) }
        rig.click(s(R.string.exit_stay))
        rig.waitFor("the dialog closed") { !rig.shows(s(R.string.exit_title)) }
        assertNotNull(room)

        // Leave: the TV forgets the room, which stays open for the players.
        rig.press(KeyEvent.KEYCODE_BACK)
        rig.waitFor("the exit dialog") { rig.shows(s(R.string.exit_title)) }
        rig.click(s(R.string.exit_leave))
        rig.waitFor("the landing") { rig.shows(s(R.string.landing_start)) }
        assertNull(rig.vm.controller.ui.value.room)
        assertNull(rig.prefs.savedRoom)
        assertTrue(roomOpen())

        // End for everyone: the room is closed on the backend too.
        openLobby()
        rig.press(KeyEvent.KEYCODE_BACK)
        rig.waitFor("the exit dialog") { rig.shows(s(R.string.exit_title)) }
        rig.click(s(R.string.exit_end))
        rig.waitFor("the landing") { rig.shows(s(R.string.landing_start)) }
        assertNull(rig.prefs.savedRoom)
        rig.waitFor("the room ended") { !roomOpen() }
    }
}
