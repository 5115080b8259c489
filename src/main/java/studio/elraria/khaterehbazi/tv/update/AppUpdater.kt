/*
 * Moves one app update through a state machine exposed as a StateFlow: None, then Available, then
 * Downloading, then Installing, and back to Available with an error or to None. check asks the
 * backend for update info. install downloads the APK through UpdateDownload and streams it into a
 * PackageInstaller session. The installer's final status arrives later through
 * InstallReceiver.results, and the collector in init turns it into the next state. resume restarts
 * install after the viewer grants the unknown-sources permission.
 */
package studio.elraria.khaterehbazi.tv.update

import android.app.Application
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import okhttp3.OkHttpClient

import studio.elraria.khaterehbazi.tv.api.ApiResult
import studio.elraria.khaterehbazi.tv.api.Backend
import studio.elraria.khaterehbazi.tv.telemetry.Report

/**
 * Downloads an update APK and installs it through a [PackageInstaller]
 * session. The session reports its outcome back through [InstallReceiver].
 */
class AppUpdater(
    private val app: Application,
    private val scope: CoroutineScope,
    client: OkHttpClient,
    internal val currentVersion: Int,
    private val enabled: Boolean,
) {
    /**
     * Only this class and its module write the state; callers observe the read-only state below.
     */
    internal val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state

    /**
     * APKs are cached under cacheDir/updates, and cleanUp is given currentVersion when the updater
     * starts.
     */
    private val download = UpdateDownload(client, File(app.cacheDir, "updates"))
    /**
     * Holds only the coroutine started by install, so a second install while it is active is
     * ignored.
     */
    private var job: Job? = null

    init {
        if (enabled) {
            scope.launch(Dispatchers.IO) { download.cleanUp(currentVersion) }
        }
        scope.launch {
            // This collector runs even when updates are disabled, and it lasts as long as scope.
            InstallReceiver.results.collect { code ->
                if (code == null) return@collect
                // Consume the result so the same code can be delivered again.
                InstallReceiver.results.value = null
                _state.update { current ->
                    val installing = current as? UpdateState.Installing ?: return@update current
                    val info = installing.info
                    if (code == PackageInstaller.STATUS_SUCCESS) {
                        UpdateState.None
                    } else {
                        if (code != PackageInstaller.STATUS_FAILURE_ABORTED) {
                            // Aborted is the viewer cancelling, not a fault.
                            Report.nonFatal("update_install_result", UpdateInstallFailed(code))
                        }
                        // The same info stays offered; an aborted install clears the error, and
                        // any other failure code shows UpdateError.Install.
                        UpdateState.Available(
                            info,
                            if (code == PackageInstaller.STATUS_FAILURE_ABORTED) null
                            else UpdateError.Install,
                        )
                    }
                }
            }
        }
    }

    fun check(backend: Backend) {
        if (!enabled || job?.isActive == true) return
        // Checks are skipped mid-download or mid-install so the fetched info cannot replace a
        // running flow.
        if (_state.value is UpdateState.Downloading || _state.value is UpdateState.Installing) return
        scope.launch {
            // An error result or a null value ends the check without touching the state.
            val info = (backend.update() as? ApiResult.Ok)?.value ?: return@launch
            _state.update { current ->
                val newer = info.newerThan(currentVersion)
                when {
                    // A download or install started while the check was under way goes on.
                    current is UpdateState.Downloading || current is UpdateState.Installing -> current
                    !newer -> UpdateState.None
                    // Keep any error already shown for this update.
                    current is UpdateState.Available && current.info == info -> current
                    else -> UpdateState.Available(info)
                }
            }
        }
    }

    fun install(backend: Backend) {
        // Install is allowed only while an update is offered.
        val info = (_state.value as? UpdateState.Available)?.info ?: return
        if (job?.isActive == true) return

        job = scope.launch {
            _state.value = UpdateState.Downloading(info, 0)

            download.fetch(info, backend.absolute(info.url), backend.headers) { progress ->
                _state.value = UpdateState.Downloading(info, progress)
            }.onFailure { e ->
                Report.nonFatal("update_download", e)
                // Exceptions other than UpdateFailure are treated as network errors.
                val error = (e as? UpdateFailure)?.error ?: UpdateError.Network
                _state.value = UpdateState.Available(info, error)
                return@launch
            }.onSuccess { apk ->
                if (!app.packageManager.canRequestPackageInstalls()) {
                    // The settings screen is opened and the flow parks on a Permission error,
                    // which resume later clears.
                    openInstallPermission()
                    _state.value = UpdateState.Available(info, UpdateError.Permission)
                } else {
                    _state.value = UpdateState.Installing(info)
                    // Success here only means the session was committed; the real outcome comes
                    // back through InstallReceiver.
                    val ok = withContext(Dispatchers.IO) {
                        runCatching { commit(apk) }
                            .onFailure { Report.nonFatal("update_install", it) }
                            .isSuccess
                    }
                    if (!ok) _state.value = UpdateState.Available(info, UpdateError.Install)
                }
            }
        }
    }

    /** Retries the install once the install permission has been granted. */
    fun resume(backend: Backend) {
        val error = (_state.value as? UpdateState.Available)?.error
        if (error != UpdateError.Permission) return
        // Nothing happens unless the last error was Permission and the permission is now granted.
        if (app.packageManager.canRequestPackageInstalls()) install(backend)
    }

    private fun openInstallPermission() {
        val uri = Uri.parse("package:${app.packageName}")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            app.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The settings screen may be missing on this device; report it
            // instead of crashing.
            Report.nonFatal("update_permission_screen", e)
        }
    }

    /**
     * Blocking file and session I/O, so install calls it on Dispatchers.IO; it throws if staging
     * or commit fails.
     */
    internal fun commit(apk: File) {
        val installer = app.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(app.packageName)
                setSize(apk.length())
            }
        val id = installer.createSession(params)
        val session = installer.openSession(id)
        session.use {
            try {
                apk.inputStream().use { input ->
                    it.openWrite("base.apk", 0, apk.length()).use { out ->
                        input.copyTo(out, bufferSize = 64 * 1024)
                        // Flushes the staged bytes to storage before the session is committed.
                        session.fsync(out)
                    }
                }
                // Using the session id as request code gives each session its own PendingIntent,
                // and FLAG_MUTABLE lets the installer add its status extras.
                val status = PendingIntent.getBroadcast(
                    app, id,
                    Intent(app, InstallReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(status.intentSender)
            } catch (e: Exception) {
                // Closing alone would leave the session and its staged data behind.
                session.abandon()
                // Rethrowing makes install record UpdateError.Install.
                throw e
            }
        }
    }
}
