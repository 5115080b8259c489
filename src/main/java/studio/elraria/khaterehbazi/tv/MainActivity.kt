package studio.elraria.khaterehbazi.tv

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.remember
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.util.Locale
import studio.elraria.khaterehbazi.tv.api.ViewRound
import studio.elraria.khaterehbazi.tv.prefs.SharedPrefs
import studio.elraria.khaterehbazi.tv.ui.KbRoot

class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()

    /** Applies the saved language to the base context: English when chosen,
     * Persian ("fa") otherwise. */
    override fun attachBaseContext(newBase: Context) {
        val wanted = SharedPrefs(newBase).language
        val locale = Locale.forLanguageTag(if (wanted == "en") "en" else "fa")
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        // Layout direction follows the locale, so Persian lays out right-to-left and English
        // left-to-right.
        config.setLayoutDirection(locale)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The androidx splash screen must be installed before super.onCreate.
        val splash = installSplashScreen()
        splash.setOnExitAnimationListener { provider ->
            provider.view.animate().alpha(0f).setDuration(200).withEndAction {
                // The splash view is removed only after its 200 ms fade ends.
                provider.remove()
            }.start()
        }
        super.onCreate(savedInstanceState)
        // Keep the screen on; volume keys control the media stream.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC)
        val current = SharedPrefs(this).language
        setContent {
            // Keyed on current; recreate() rebuilds the activity, so attachBaseContext runs again
            // with the new language.
            val onToggle = remember(this, current) {
                {
                    vm.prefs.language = if (current == "en") "fa" else "en"
                    recreate()
                }
            }
            KbRoot(vm, current, onToggle)
        }
    }

    override fun onStop() {
        super.onStop()
        // Configuration changes are skipped because the activity comes straight back.
        if (!isChangingConfigurations) vm.onBackground()
    }

    override fun onStart() {
        super.onStart()
        vm.onForeground()
    }

    override fun onResume() {
        super.onResume()
        vm.onResumed()
    }

    /** True only while the current room's round is playing. */
    private fun roundPlaying(): Boolean =
        vm.controller.ui.value.room?.state?.round is ViewRound.Playing

    /** The keyCode whose press skipped the splash; the rest of that press
     * (up to its keyUp) is swallowed. */
    private var skippedBy: Int? = null

    /**
     * Only ACTION_DOWN skips the splash, and that key's repeats and keyUp are then swallowed, so
     * the skipping press never reaches the UI.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume keys never skip the splash.
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
            event.keyCode != KeyEvent.KEYCODE_VOLUME_MUTE &&
            !vm.splashDone.value && event.action == KeyEvent.ACTION_DOWN
        ) {
            vm.splashDone.value = true
            skippedBy = event.keyCode
            return true
        }
        val armed = skippedBy
        // Other keys pass through while armed, which stays set until the armed key's keyUp.
        if (armed != null && event.keyCode == armed) {
            // Same-press trailing sequence (e.g. the keyUp) — swallow once.
            if (event.action == KeyEvent.ACTION_UP) skippedBy = null
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // MENU and SETTINGS are consumed and do nothing.
        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS -> true
        // Replay the current round's audio.
        KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND -> {
            if (roundPlaying()) vm.audio.replay()
            // Consumed even with no round playing.
            true
        }
        // PLAY resumes, PAUSE pauses, PLAY_PAUSE toggles — only while a
        // round is playing.
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
            if (roundPlaying()) when (keyCode) {
                // Already in the requested state must not toggle back.
                KeyEvent.KEYCODE_MEDIA_PLAY -> if (vm.audio.isPaused) vm.audio.toggle()
                KeyEvent.KEYCODE_MEDIA_PAUSE -> if (!vm.audio.isPaused) vm.audio.toggle()
                else -> vm.audio.toggle()
            }
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }
}
