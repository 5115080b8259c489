package studio.elraria.khaterehbazi.tv

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import studio.elraria.khaterehbazi.tv.prefs.SharedPrefs

/**
 * Launches [MainActivity] under Robolectric with chosen prefs and reads/drives its Compose screens
 * through their semantics (compose ui-test is not on the class path).
 */
class TvTestRig(baseUrl: String? = "demo", language: String? = null) {
    val prefs = SharedPrefs(RuntimeEnvironment.getApplication()).also { p ->
        p.baseUrlOverride = baseUrl
        language?.let { p.language = it }
    }
    val controller: ActivityController<MainActivity> = run {
        // The androidx factory caches the first test's Application in a static; a view model made
        // through it would read that test's prefs.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    init {
        controller.windowFocusChanged(true)
        idle(100)
    }

    /** The current activity (a new one after a recreate). */
    val activity: MainActivity get() = controller.get()
    val vm: MainViewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
    val string = { id: Int -> activity.getString(id) }

    /**
     * Runs the main looper for [ms], in real time as well: Compose's `delay`s run on a real-time
     * thread, the looper's clock is Robolectric's.
     */
    fun idle(ms: Long = 0) {
        val main = shadowOf(Looper.getMainLooper())
        main.idle()
        layout()
        for (t in 0 until ms step 10) {
            Thread.sleep(10)
            main.idleFor(Duration.ofMillis(10))
            layout()
        }
    }

    /** Compose measures and places from draw, which Robolectric never runs; do it here. */
    private fun layout() {
        WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }
            .filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Idles the main looper until [test] holds, letting background threads (the demo room) run. */
    fun waitFor(what: String, ms: Long = 20_000, test: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!test()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; on screen: ${texts()}")
            idle(20)
        }
    }

    /** A key press (down and up) through the activity; true when the down event was consumed. */
    fun press(keyCode: Int): Boolean {
        val t = SystemClock.uptimeMillis()
        val down = activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0))
        activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0))
        idle(50)
        return down
    }

    /** Skips the studio splash with a key, as a viewer would. */
    fun skipSplash() {
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        idle(600)
    }

    /**
     * Every semantics node of every Compose root in [windows] (by default every window, dialogs
     * included), laid out first so that lazy lists have composed their items.
     */
    fun nodes(windows: List<View> = WindowManagerGlobal.getInstance().windowViews): List<SemanticsNode> {
        layout()
        return windows.flatMap { composeRoots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** All texts on screen. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** The nearest clickable node at or above the one showing [text] in [windows]. */
    fun click(text: String, windows: List<View> = WindowManagerGlobal.getInstance().windowViews) {
        var n: SemanticsNode? = nodes(windows).firstOrNull { node -> node.texts().any { text in it } }
            ?: throw AssertionError("no '$text' on screen: ${texts()}")
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle(100)
    }

    /** Replaces the text of the [index]th text field on screen. */
    fun type(index: Int, text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle(50)
    }

    companion object {
        /** Qualifiers of a 1080p TV, for `@Config(qualifiers = TvTestRig.TV)`. */
        const val TV = "w960dp-h540dp-land-television-xhdpi"
    }

    fun close() {
        controller.pause().stop().destroy()
        idle()
    }
}
