package studio.elraria.khaterehbazi.tv

import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.posthog.PostHog
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.Command
import studio.elraria.khaterehbazi.tv.api.CreateRoomRequest
import studio.elraria.khaterehbazi.tv.api.StubServer
import studio.elraria.khaterehbazi.tv.api.StubServer.await
import studio.elraria.khaterehbazi.tv.api.StubServer.seat
import studio.elraria.khaterehbazi.tv.prefs.SavedRoom
import studio.elraria.khaterehbazi.tv.prefs.SharedPrefs
import studio.elraria.khaterehbazi.tv.state.Connection
import studio.elraria.khaterehbazi.tv.telemetry.Events
import studio.elraria.khaterehbazi.tv.update.UpdateState

/** The app's own wiring (saved server address and key in prefs) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ViewModelStore()

    @After fun tearDown() = store.clear()

    private fun launch(saved: SavedRoom? = null): MainViewModel {
        SharedPrefs(app).apply {
            baseUrlOverride = StubServer.url
            appKeyOverride = StubServer.key
            savedRoom = saved
        }
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
    }

    @Test fun aSavedRoomIsResumedOnLaunch() {
        val made = (runBlocking { StubServer.backend().createRoom(CreateRoomRequest()) } as ApiResult.Ok).value
        val vm = launch(SavedRoom(made.roomCode, made.hostToken, made.joinUrl))
        val room = await("the resumed room") { vm.controller.ui.value.room?.takeIf { it.connection == Connection.Live } }
        assertEquals(made.roomCode, room.state!!.sessionId)
        assertEquals(made.joinUrl, room.joinUrl)
    }

    @Test fun anUpdateIsFoundDownloadedCheckedAndInstalled() {
        val vm = launch()
        vm.checkUpdate()
        val info = await("the update") { (vm.updater.state.value as? UpdateState.Available)?.info }
        assertEquals(16, info.versionCode)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The host makes the installer on first use, unlocked, and each one keeps its own sessions: taken
        // here, before the update's IO thread commits, it is the one the app uses too.
        val installer = app.packageManager.packageInstaller
        var committed: Boolean? = null
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { committed = success }
        }, Handler(Looper.getMainLooper()))
        val seen = Collections.synchronizedList(mutableListOf<UpdateState>())
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.updater.state.collect { seen += it } }
        vm.installUpdate()
        assertEquals(UpdateState.Downloading(info, 0), vm.updater.state.value)
        // Installing comes only after the download's progress reached 100 and its size and SHA-256
        // matched what /update announced; the session is then committed (its answer is AppUpdaterTest's).
        assertEquals(true, await("the committed install session") { committed })
        assertEquals(UpdateState.Installing(info), vm.updater.state.value)
        assertEquals(1, installer.mySessions.size)
        assertTrue(seen.toString(), UpdateState.Downloading(info, 100) in seen)
    }

    @Test fun theViewersUpdateRequestIsCaptured() {
        val before = PostHog.captured.count { it.event == Events.UPDATE_REQUESTED }
        launch().installUpdate()
        assertEquals(before + 1, PostHog.captured.count { it.event == Events.UPDATE_REQUESTED })
    }

    @Test fun theRoundsClipPlaysInRealTimeAndEndsByItself() {
        val vm = launch()
        await("the config") { vm.controller.ui.value.config }
        vm.createRoom()
        val code = await("the room") { vm.controller.ui.value.room?.state?.sessionId }
        seat(code, "Sara")
        seat(code, "Omid")
        await("two players") { vm.controller.ui.value.room?.state?.players?.takeIf { it.size == 2 } }
        vm.controller.send(Command.Start)
        // The main looper's clock goes on in real time too, as the player's own work needs it to.
        fun <T> live(what: String, value: () -> T?): T =
            await(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); value() }
        live("the round's clip playing") { vm.audio.playing.value.takeIf { it } }
        val started = System.currentTimeMillis()
        live("the clip's end") { vm.audio.ended.value.takeIf { it } }
        // The stand-in's clip lasts 2 s and the plan starts it at most 1 s in.
        assertTrue(System.currentTimeMillis() - started >= 500)
        assertFalse(vm.audio.playing.value)
    }
}
