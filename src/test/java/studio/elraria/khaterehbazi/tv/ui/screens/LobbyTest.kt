/*
 * Compose tests that run the app in TvTestRig on the "demo" backend at a 960×540 landscape size,
 * find text through the semantics tree and act by click, D-pad key and semantics action. They
 * check the setup screen shown while the leader sets the room up from a phone, the lobby's seats,
 * kick, timer choice and the Start refusal with one player, and that the QR drawn on screen
 * decodes to the saved room's join link.
 */
package studio.elraria.khaterehbazi.tv.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.flow.map
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import studio.elraria.khaterehbazi.tv.R
import studio.elraria.khaterehbazi.tv.TvTestRig
import studio.elraria.khaterehbazi.tv.api.Backend
import studio.elraria.khaterehbazi.tv.api.HostState
import studio.elraria.khaterehbazi.tv.api.RoomConnection
import studio.elraria.khaterehbazi.tv.api.RoomEvent
import studio.elraria.khaterehbazi.tv.i18n.Digits
import studio.elraria.khaterehbazi.tv.i18n.fmt

/** The setup screen and the lobby's join QR, seats, kick, settings and Start, on a demo room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LobbyTest {
    /**
     * Built by each test; tearDown closes it only if one was built.
     */
    private lateinit var rig: TvTestRig

    @After fun tearDown() { if (::rig.isInitialized) rig.close() }

    private fun s(id: Int) = rig.string(id)
    private val room: HostState? get() = rig.vm.controller.ui.value.room?.state

    private fun shows(text: String) = rig.shows(text)

    private fun createRoom() {
        // The rig is built here only if the test has not built one already, so the QR test can
        // change the backend first.
        if (!::rig.isInitialized) rig = TvTestRig("demo")
        rig.skipSplash()
        rig.waitFor("landing") { shows(s(R.string.landing_start)) }
        rig.click(s(R.string.landing_start))
    }

    /** Presses the kick of the seat showing [name] (the first kick after the name on screen). */
    private fun kick(name: String) {
        // Asserted first because, without the name, indexOfFirst gives -1 and drop would throw
        // instead of failing clearly.
        assertTrue("$name is seated", shows(name))
        val nodes = rig.nodes()
        val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }
        // Searches from the name's node onward for the first node whose content description holds
        // the kick label, and runs its OnClick action directly; idle(100) then lets the UI settle.
        nodes.drop(at).first { n ->
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(s(R.string.lobby_kick))
        }.config[SemanticsActions.OnClick].action!!.invoke()
        rig.idle(100)
    }

    @Test fun setupScreenShowsWhileTheLeaderSetsTheRoomUp() {
        createRoom()
        // The room code is shown spaced out, and Start is hidden while setup runs.
        rig.waitFor("the setup screen") { shows(s(R.string.setup_hint)) && shows("K 7 Q M") }
        assertFalse(shows(s(R.string.lobby_start)))
        // The leader joins from a phone and picks the deck, timer and name there; the TV follows.
        rig.waitFor("the leader and the choices") {
            shows(s(R.string.setup_hint)) && shows("مریم") && shows("پاپ") && shows("شب یلدا")
        }
        // Once setup is done the lobby's Start replaces the setup hint.
        rig.waitFor("the lobby after setup") { shows(s(R.string.lobby_start)) }
        assertFalse(shows(s(R.string.setup_hint)))
    }

    @Test fun lobbySeatsPlayersKicksChangesSettingsAndStartNeedsTwo() {
        createRoom()
        // The demo fills the seats over time, hence the 40 s limit.
        rig.waitFor("four seats", 40_000) { room?.players?.size == 4 && shows("کیان") }
        assertTrue(shows("K 7 Q M"))
        assertTrue("the leader is marked", shows("★"))
        assertTrue("the away player is shown", shows(s(R.string.disconnected)))
        // With four seats nobody is missing yet.
        assertFalse(shows(rig.activity.resources.getQuantityString(R.plurals.lobby_missing, 1, 1.fmt(Digits.Fa))))

        kick("کیان")
        rig.waitFor("the kicked seat gone") { room?.players?.size == 3 && !shows("کیان") }
        // The disconnected label goes with the kicked seat.
        assertFalse(shows(s(R.string.disconnected)))

        // The timer choice cycles 45 -> 60 seconds.
        rig.click(rig.activity.getString(R.string.lobby_seconds, 45.fmt(Digits.Fa)))
        rig.waitFor("the new timer") {
            room?.settings?.roundTimerSec == 60 && shows(rig.activity.getString(R.string.lobby_seconds, 60.fmt(Digits.Fa)))
        }

        kick("نیلوفر")
        kick("Arash")
        rig.waitFor("one seat left") { room?.players?.map { it.name } == listOf("مریم") }
        // One player is short, and the lobby now says so.
        assertTrue(shows(rig.activity.resources.getQuantityString(R.plurals.lobby_missing, 1, 1.fmt(Digits.Fa))))

        // Start has the D-pad focus; with one player the room refuses and the notice says why.
        rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        rig.waitFor("the refusal") { shows(s(R.string.error_notEnoughPlayers)) }
        // The refused Start leaves the room in the lobby.
        assertEquals(HostState.PHASE_LOBBY, room?.phase)
    }

    /**
     * NATIVE graphics make drawing the window produce real pixels that the QR reader can decode.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theJoinQrIsTheRoomsLinkWhenFramesCarryNone() {
        rig = TvTestRig("demo")
        // The demo room, with frames that carry no join link.
        val demo = rig.vm.controller.currentBackend
        // Delegates the whole backend and replaces only connect, whose connection in turn blanks
        // joinUrl in every State event.
        rig.vm.controller.switchBackend(object : Backend by demo {
            override fun connect(roomCode: String, hostToken: String): RoomConnection {
                val room = demo.connect(roomCode, hostToken)
                return object : RoomConnection by room {
                    override val events = room.events.map { if (it is RoomEvent.State) RoomEvent.State(it.state.copy(joinUrl = "")) else it }
                }
            }
        })
        createRoom()
        // Waits until the state's joinUrl is empty, so the QR on screen must come from the saved
        // room.
        rig.waitFor("the setup screen") { shows(s(R.string.setup_hint)) && room?.joinUrl == "" }
        val window = rig.activity.window.decorView
        // Draws the whole window into a bitmap and copies its ARGB pixels for the decoder.
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels))))
        assertEquals(rig.prefs.savedRoom!!.joinUrl, qr.text)
    }
}
