package studio.elraria.khaterehbazi.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowViewRootImpl
import studio.elraria.khaterehbazi.tv.prefs.SharedPrefs

/**
 * The app's start on its host, Robolectric standing in for the TV (`mvn -Pstart test`, see README).
 * Writes the chosen server into the app's prefs, starts KbApp and MainActivity, runs the main looper
 * in real time, presses the given remote keys one by one, and after each step writes a PNG of the
 * window and the texts on screen to target/start/. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartOnHost {
    private val out = File(System.getProperty("start.out", "target/start"))
    private var step = 0

    @Test
    fun start() {
        val server = System.getProperty("start.server", "demo")
        val key = System.getProperty("start.key", "").ifEmpty { null }
        val keys = System.getProperty("start.keys", "WAIT:3000").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        SharedPrefs(RuntimeEnvironment.getApplication()).apply {
            baseUrlOverride = server
            appKeyOverride = key
        }
        out.deleteRecursively()
        out.mkdirs()
        // A TV is never in touch mode: the remote moves focus and its keys reach the focused control.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The window has focus, as on the TV.
        controller.windowFocusChanged(true)
        run(1000)
        record("launch")
        for (k in keys) {
            if (k.startsWith("WAIT:")) {
                run(k.removePrefix("WAIT:").toLong())
            } else {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$k")
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $k" }
                val t = SystemClock.uptimeMillis()
                // To the window that has focus, as on the TV: the activity's (the current one after a
                // recreate) or an open dialog's on top of it.
                val window = focusedWindow()
                window.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
                window.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
                run(500)
            }
            record(k)
        }
    }

    /** Lets [ms] pass on the main looper's clock and on the wall clock, so network threads keep up. */
    private fun run(ms: Long) {
        val slice = 50L
        repeat((ms / slice).toInt().coerceAtLeast(1)) {
            val end = SystemClock.uptimeMillis() + slice
            runUntil(end)
            // Compose measures and places from draw, which the host does not run by itself.
            WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }
                .filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            runUntil(end)
            focusedWindow()
            Thread.sleep(slice)
        }
    }

    /**
     * Runs the main looper's tasks that fall due up to [end] (uptime ms), then moves the clock to it.
     * Each frame that an animation asks for moves the host's clock on by a frame, so running every task
     * that falls due, as the looper's own idle does, lets an endless animation run the clock away.
     */
    private fun runUntil(end: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        while (SystemClock.uptimeMillis() <= end) {
            if (!looper.isIdle) {
                looper.runOneTask()
                continue
            }
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()))
        }
        val now = SystemClock.uptimeMillis()
        if (now < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - now))
    }

    /**
     * The window that has focus, as on the TV: the top one that can take it (a dialog's while one is
     * open, else the activity's). The host hands window focus to none but the first activity's, so it
     * is handed on here, as the TV's window manager would.
     */
    private fun focusedWindow(): View {
        val windows = WindowManagerGlobal.getInstance().windowViews.filter {
            (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
        }
        val top = windows.last()
        for (w in windows) {
            val root = w.parent as? ViewRootImpl ?: continue
            if (w.hasWindowFocus() != (w === top)) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(w === top)
        }
        return top
    }

    /** Draws every window (dialogs on top of the activity) and lists the texts of their Compose roots. */
    private fun record(label: String) {
        val name = "%02d-%s".format(++step, label.replace(Regex("[^A-Za-z0-9_]"), "_"))
        val windows = WindowManagerGlobal.getInstance().windowViews
        val main = windows.first()
        val bitmap = Bitmap.createBitmap(main.width.coerceAtLeast(1), main.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val at = IntArray(2)
        for (w in windows) {
            w.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = windows.flatMap { composeRoots(it) }.flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
        File(out, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("[start] $name: ${texts.joinToString(" | ")}")
    }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        return own + node.children.flatMap { texts(it) }
    }
}
