package studio.elraria.khaterehbazi.tv

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.CreateRoomRequest
import studio.elraria.khaterehbazi.tv.api.StubServer
import studio.elraria.khaterehbazi.tv.api.StubServer.await
import studio.elraria.khaterehbazi.tv.prefs.SavedRoom
import studio.elraria.khaterehbazi.tv.prefs.SharedPrefs
import studio.elraria.khaterehbazi.tv.state.Connection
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
        val seen = Collections.synchronizedList(mutableListOf<UpdateState>())
        vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.updater.state.collect { seen += it } }
        vm.installUpdate()
        assertEquals(UpdateState.Downloading(info, 0), vm.updater.state.value)
        // Installing comes only after the download's progress reached 100 and its size and SHA-256
        // matched what /update announced; the session is then committed (its answer is AppUpdaterTest's).
        await("the install session") {
            vm.updater.state.value.takeIf { it == UpdateState.Installing(info) && app.packageManager.packageInstaller.mySessions.size == 1 }
        }
        assertTrue(seen.toString(), UpdateState.Downloading(info, 100) in seen)
    }
}
