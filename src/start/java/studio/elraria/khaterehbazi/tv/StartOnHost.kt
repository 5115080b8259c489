package studio.elraria.khaterehbazi.tv

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import studio.elraria.khaterehbazi.tv.prefs.SharedPrefs

/**
 * The app's start on its host, Robolectric standing in for the TV (`mvn -Pstart test`, see README).
 * Writes the chosen server into the app's prefs, starts KbApp and MainActivity, runs the main looper
 * in real time, presses the given remote keys one by one (and does the TV's own part: its keyboard,
 * Home, ending and reopening the app, the install setting and the installer's answer), and after each
 * step writes a PNG of the window and the texts on screen to target/start/. It asserts nothing.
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
        controller = launch()
        run(1000)
        record("launch")
        for (k in keys) {
            when {
                k.startsWith("WAIT:") -> run(k.removePrefix("WAIT:").toLong())
                // The TV's Home button: the system's key, it never reaches the app.
                k == "HOME" -> {
                    check(!background) { "HOME: the app is already in the background" }
                    controller.pause().stop()
                    run(500)
                }
                // The TV ends the app in the background, as when the system reclaims it; the prefs stay.
                k == "KILL" -> {
                    check(background) { "KILL: the TV ends the app only in the background (HOME first)" }
                    controller.destroy()
                    run(500)
                }
                // The app chosen again on the TV's home: the stopped activity comes back, or a new one
                // starts once the old one is gone (ended, or closed by Back).
                k == "OPEN" -> {
                    if (controller.get().isDestroyed) controller = launch()
                    else if (background) controller.restart().resume()
                    run(500)
                }
                // The viewer turns on "install unknown apps" for the app in the TV's settings.
                k == "ALLOW_INSTALLS" -> shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
                k.startsWith("INSTALLER:") -> {
                    answerInstall(k.removePrefix("INSTALLER:"))
                    run(500)
                }
                else -> {
                    check(!background) { "$k reaches the TV's home, not the app, while it is in the background (OPEN first)" }
                    if (k.startsWith("TYPE:")) type(k.removePrefix("TYPE:")) else press(k)
                    run(500)
                    // The app closed itself (Back on its first screen): the TV ends it and shows its home.
                    if (controller.get().isFinishing) controller.pause().stop().destroy()
                }
            }
            record(k)
        }
    }

    /**
     * Starts a new MainActivity and shows its window as the host's `setup()` does, but without running
     * the looper until it is idle: there each frame that an animation asks for comes at once with the
     * clock moved on a frame, and while the splash waits for its clip in real time that ran the clock
     * away by ~25 s (a resumed round's timer jumped). [run] draws the first frames; the window gets
     * focus there, as on the TV.
     */
    private fun launch(): ActivityController<MainActivity> {
        val built = Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume()
        val activity = built.get()
        activity.window.attributes.type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION
        ReflectionHelpers.setField(activity, "mDecor", activity.window.decorView)
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "makeVisible")
        built.topActivityResumed(true)
        return built
    }

    private lateinit var controller: ActivityController<MainActivity>

    /** The activity is stopped or gone: the TV shows its home, and keys do not reach the app. */
    private val background get() = !controller.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun press(k: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$k")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $k" }
        val t = SystemClock.uptimeMillis()
        // To the window that has focus, as on the TV: the activity's (the current one after a
        // recreate) or an open dialog's on top of it.
        val window = focusedWindow()
        window.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        window.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
    }

    /** The TV's on-screen keyboard: the focused text field's text becomes [text], through its own input. */
    private fun type(text: String) {
        val field = composeRoots(focusedWindow()).flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
        requireNotNull(field) { "TYPE: no text field has focus" }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
    }

    /** The TV's package installer answers the last committed install session through its status intent. */
    private fun answerInstall(answer: String) {
        val status = when (answer) {
            "OK" -> PackageInstaller.STATUS_SUCCESS
            "FAIL" -> PackageInstaller.STATUS_FAILURE
            else -> throw IllegalArgumentException("INSTALLER:$answer: OK or FAIL")
        }
        val app = RuntimeEnvironment.getApplication()
        val installer = app.packageManager.packageInstaller
        val (id, receiver) = installer.allSessions.map { it.sessionId }.sorted().mapNotNull { id ->
            ReflectionHelpers.getField<IntentSender?>(Shadow.extract(installer.openSession(id)), "statusReceiver")?.let { id to it }
        }.lastOrNull() ?: error("INSTALLER: no install session was committed")
        val result = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status)
        receiver.sendIntent(app, 0, result, null, null)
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
            if (!background) focusedWindow()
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
        // In the background the TV shows its own home, drawn here as a black screen.
        val windows = if (background) emptyList() else WindowManagerGlobal.getInstance().windowViews
        val screen = RuntimeEnvironment.getApplication().resources.displayMetrics
        val bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (background) canvas.drawColor(Color.BLACK)
        val at = IntArray(2)
        for (w in windows) {
            w.getLocationOnScreen(at)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            w.draw(canvas)
            canvas.restore()
        }
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = if (background) listOf("(the TV's home: the app is not on screen)")
            else windows.flatMap { composeRoots(it) }.flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
        File(out, "$name.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("[start] $name: ${texts.joinToString(" | ")}")
    }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        (if (view is ViewRootForTest) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun texts(root: SemanticsNode): List<String> = nodes(root).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }
}
