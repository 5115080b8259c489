/*
 * Tests AppUpdater and UpdateDownload against a loopback HttpServer that serves the bytes in
 * served at /stub/update.apk. StubBackend answers update() with an AppUpdateInfo holding the APK's
 * size and SHA-256, and each updater is checked until it reports Available before any install is
 * asked. Install outcomes are fed in by calling InstallReceiver.onReceive with a PackageInstaller
 * status, and the updater then moves to None or back to Available with an error. Because updater
 * work runs on Dispatchers.Main, the await helper has to keep idling the main looper while polling
 * the state.
 */
package studio.elraria.khaterehbazi.tv.update

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.AppConfig
import studio.elraria.khaterehbazi.tv.api.AppUpdateInfo
import studio.elraria.khaterehbazi.tv.api.Backend
import studio.elraria.khaterehbazi.tv.api.CreateRoomRequest
import studio.elraria.khaterehbazi.tv.api.CreatedRoom
import studio.elraria.khaterehbazi.tv.api.ResumedRoom
import studio.elraria.khaterehbazi.tv.api.RoomConnection

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Under Robolectric this dispatcher runs on the main looper, so the updater's coroutines
     * advance only when await idles it; SupervisorJob keeps one failing child from cancelling the
     * rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val client = OkHttpClient()
    /**
     * Byte i holds i % 251, so the 200,000 bytes vary along the file and a wrong offset in the
     * download shows up in the byte comparison.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Read on every request, so a test can swap in altered content without restarting the server.
     */
    private var served = apk
    /**
     * Port 0 lets the system pick a free port, which the backend URL below reads back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/stub/update.apk") { ex ->
            ex.sendResponseHeaders(200, served.size.toLong())
            ex.responseBody.use { it.write(served) }
        }
        start()
    }
    /**
     * The download is saved as update-16.apk, as the cleanup test shows, which is above the 15
     * that updater() passes to AppUpdater.
     */
    private val info = AppUpdateInfo(16, apk.size.toLong(), sha256(apk), "/stub/update.apk")
    private val backend = StubBackend("http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}", info)

    @After fun tearDown() {
        scope.cancel()
        runCatching { server.stop(0) }
        // results is shared across tests, so it is cleared to keep a status from leaking into the
        // next one.
        InstallReceiver.results.value = null
    }

    /**
     * Lowercase hex with two digits per byte; %02x turns a negative byte into its unsigned value,
     * so 32 digest bytes give 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun AppUpdater.await(test: (UpdateState) -> Boolean): UpdateState {
        // Fails after 15 seconds with the state it got stuck at.
        val end = System.currentTimeMillis() + 15_000
        while (!test(state.value)) {
            check(System.currentTimeMillis() < end) { "stuck at ${state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets the server and download threads make progress between looper idles.
            Thread.sleep(5)
        }
        return state.value
    }

    /** Asks for the install (again, once the last commit has returned) until [shown] holds. */
    private fun AppUpdater.installUntil(shown: (UpdateState) -> Boolean) =
        await { if (it is UpdateState.Available && !shown(it)) install(backend); shown(it) }

    /**
     * Stands in for the platform's install result broadcast.
     */
    private fun installStatus(status: Int) =
        InstallReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))

    private fun updater(canInstall: Boolean = true): AppUpdater {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        return AppUpdater(app, scope, client, 15, enabled = true).also {
            it.check(backend)
            it.await { s -> s == UpdateState.Available(info) }
        }
    }

    @Test fun anUpdateIsDownloadedCheckedInstalledAndItsOutcomeHeard() {
        val updater = updater()
        updater.install(backend)
        // Installing is reached only after the download has been fetched and checked; the success
        // status then clears the state to None.
        updater.await { it == UpdateState.Installing(info) }
        installStatus(PackageInstaller.STATUS_SUCCESS)
        updater.await { it == UpdateState.None }
    }

    @Test fun eachFailureShowsItsError() {
        val updater = updater(canInstall = false)
        // Without the install permission the attempt ends with the Permission error and the
        // unknown-sources settings screen is started.
        updater.installUntil { it == UpdateState.Available(info, UpdateError.Permission) }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // Back from the settings screen with the permission granted, the install goes on.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updater.resume(backend)
        updater.await { it is UpdateState.Installing }
        installStatus(PackageInstaller.STATUS_FAILURE)
        updater.await { it == UpdateState.Available(info, UpdateError.Install) }

        // The viewer cancelling is no error.
        updater.installUntil { it is UpdateState.Installing }
        installStatus(PackageInstaller.STATUS_FAILURE_ABORTED)
        // An aborted install leaves the update available with no error.
        updater.await { it == UpdateState.Available(info, null) }

        // One byte changed at the same size, so only the checksum can catch it.
        served = apk.copyOf().also { it[0] = 1 }
        updater.installUntil { it == UpdateState.Available(info, UpdateError.Checksum) }
        // The damaged download is not kept.
        assertTrue(File(app.cacheDir, "updates").listFiles()!!.none { it.readBytes().contentEquals(served) })

        server.stop(0)
        // With the server stopped, the request fails and is reported as a Network error.
        updater.installUntil { it == UpdateState.Available(info, UpdateError.Network) }
    }

    @Test fun theConfirmationScreenIsStartedForTheViewer() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallReceiver().onReceive(
            app,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Asking the viewer is not a final outcome, so no result is published.
        assertNull(InstallReceiver.results.value)
    }

    @Test fun downloadReportsPercentsAndOldApksAreCleanedUp() {
        val dir = File(app.cacheDir, "dl")
        val download = UpdateDownload(client, dir)
        val percents = mutableListOf<Int>()
        val file = runBlocking { download.fetch(info, backend.absolute(info.url), backend.headers) { percents += it } }.getOrThrow()
        assertArrayEquals(apk, file.readBytes())
        // Sorted and deduplicated equals the list only when every percent is higher than the one
        // before it.
        assertEquals(percents.sorted().distinct(), percents)
        assertEquals(100, percents.last())
        assertTrue(percents.size > 2)

        val short = runBlocking { download.fetch(info.copy(size = info.size + 1), backend.absolute(info.url), emptyMap()) {} }
        // One byte fewer than the expected size is reported as a Checksum error.
        assertEquals(UpdateError.Checksum, (short.exceptionOrNull() as UpdateFailure).error)

        listOf("update-14.apk", "update-15.apk.part", "update-17.apk", "notes.txt").forEach { File(dir, it).writeText("x") }
        download.cleanUp(15)
        // cleanUp(15) removed update-14.apk and update-15.apk.part, and kept the newer APKs and
        // the file not named as an update.
        assertEquals(listOf("notes.txt", "update-16.apk", "update-17.apk"), dir.list()!!.sorted())
    }

    /**
     * Only update() answers; every other call throws, so a test that reaches one fails.
     */
    private class StubBackend(override val baseUrl: String, private val info: AppUpdateInfo) : Backend {
        override val headers = mapOf("X-App-Key" to "k")
        override suspend fun update() = ApiResult.Ok(info)
        override suspend fun config(): ApiResult<AppConfig> = error("unused")
        override suspend fun createRoom(request: CreateRoomRequest): ApiResult<CreatedRoom> = error("unused")
        override suspend fun resume(roomCode: String, hostToken: String): ApiResult<ResumedRoom> = error("unused")
        override suspend fun endRoom(roomCode: String, hostToken: String): ApiResult<Unit> = error("unused")
        override fun connect(roomCode: String, hostToken: String): RoomConnection = error("unused")
    }
}
