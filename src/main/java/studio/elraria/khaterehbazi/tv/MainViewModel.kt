package studio.elraria.khaterehbazi.tv

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.datasource.RawResourceDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import studio.elraria.khaterehbazi.tv.api.Backend
import studio.elraria.khaterehbazi.tv.api.DemoBackend
import studio.elraria.khaterehbazi.tv.api.HttpBackend
import studio.elraria.khaterehbazi.tv.audio.AudioPlan
import studio.elraria.khaterehbazi.tv.audio.AudioStep
import studio.elraria.khaterehbazi.tv.audio.HostAudioPlayer
import studio.elraria.khaterehbazi.tv.prefs.SharedPrefs
import studio.elraria.khaterehbazi.tv.state.HostController
import studio.elraria.khaterehbazi.tv.state.songPositionMs
import studio.elraria.khaterehbazi.tv.telemetry.Analytics
import studio.elraria.khaterehbazi.tv.telemetry.Events
import studio.elraria.khaterehbazi.tv.update.AppUpdater

/** Holds the controller, the host's audio and the updater for [MainActivity]'s lifetime. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val prefs = SharedPrefs(app)

    /** Device time for snapshot ages and timers. */
    val clock: () -> Long = SystemClock::elapsedRealtime

    private val client = OkHttpClient()

    /** The event hook for the controller and this model; it drops events until tracking has started. */
    private val analytics = Analytics.posthogIfStarted()

    val controller = HostController(
        viewModelScope, prefs, APP_VERSION, clock,
        backendFor(prefs.baseUrlOverride, prefs.appKeyOverride),
        analytics,
    )

    private val _dark = MutableStateFlow(prefs.theme == "dark")
    val dark: StateFlow<Boolean> = _dark.asStateFlow()

    /** False until the studio splash is done or skipped. */
    val splashDone = MutableStateFlow(false)

    /** True while the server settings screen is open. */
    val serverOpen = MutableStateFlow(false)

    val audio = HostAudioPlayer(
        app, client,
        { controller.currentBackend.headers },
        app.getString(R.string.app_name),
        { controller.currentBackend.baseUrl },
    )
    private val plan = AudioPlan()

    val updater = AppUpdater(app, viewModelScope, client, APP_VERSION, enabled = true)

    /** Set by [onBackground] when it paused a playing track, so [onForeground] resumes only that. */
    private var pausedInBackground = false

    init {
        controller.start()
        viewModelScope.launch {
            controller.ui.map { it.room }.distinctUntilChanged().collect { room ->
                val state = room?.state
                val steps = when {
                    state != null -> {
                        val config = controller.ui.value.config
                        val position = songPositionMs(
                            state, room.receivedAtMs, clock(),
                            config?.audio?.clipSeconds?.let { it * 1000L },
                            config?.deck(state.settings.deck)?.leadInMs ?: 0L,
                        )
                        val wins = config?.winMusic?.tracksFor(state.settings.deck).orEmpty()
                        plan.next(state, position, audio.isPaused, wins)
                    }
                    room == null -> plan.leave()
                    // Joined, first snapshot still on its way.
                    else -> emptyList()
                }
                steps.forEach { audio.apply(it, controller.currentBackend::absolute) }
            }
        }
    }

    /**
     * The backend for a saved address: the demo modes by name, any other address over HTTP with
     * [key] (or the default key), and the default address when there is none.
     */
    fun backendFor(address: String?, key: String?): Backend = when (address) {
        "demo" -> DemoBackend()
        "demo-full" -> DemoBackend(full = true)
        "demo-scenes" -> DemoBackend(
            sceneUrl = RawResourceDataSource.buildRawResourceUri(R.raw.landing_intro).toString(),
        )
        else -> HttpBackend(address ?: DEFAULT_URL, key ?: DEFAULT_KEY, APP_VERSION, client)
    }

    fun toggleTheme() {
        val next = !_dark.value
        prefs.theme = if (next) "dark" else "light"
        _dark.value = next
    }

    fun checkUpdate() = updater.check(controller.currentBackend)

    fun installUpdate() {
        analytics.capture(Events.UPDATE_REQUESTED, mapOf())
        updater.install(controller.currentBackend)
    }

    fun createRoom() = controller.startGame()

    /** The app left the screen: the round's track must not go on playing behind other apps. */
    fun onBackground() {
        if (!audio.isPaused) {
            audio.apply(AudioStep.Pause, controller.currentBackend::absolute)
            pausedInBackground = true
        }
    }

    fun onForeground() {
        if (pausedInBackground) {
            pausedInBackground = false
            audio.apply(AudioStep.Resume, controller.currentBackend::absolute)
        }
    }

    /** Back from the install-permission screen (or anywhere else): retry a held install. */
    fun onResumed() = updater.resume(controller.currentBackend)

    override fun onCleared() {
        controller.dispose()
        audio.release()
    }

    companion object {
        /** The version code this build reports (as KbApp gives it). */
        const val APP_VERSION = 15
        const val DEFAULT_URL = "https://khaterehbazi.elraria.studio"
        /** No key is built in; an empty key sends no X-App-Key header. */
        const val DEFAULT_KEY = ""
    }
}
