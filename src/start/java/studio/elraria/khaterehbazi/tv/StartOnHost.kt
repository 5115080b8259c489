package studio.elraria.khaterehbazi.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        run(1000)
        record(activity.window.decorView, "launch")
        for (k in keys) {
            if (k.startsWith("WAIT:")) {
                run(k.removePrefix("WAIT:").toLong())
            } else {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$k")
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $k" }
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                run(500)
            }
            record(activity.window.decorView, k)
        }
    }

    /** Lets [ms] pass on the main looper's clock and on the wall clock, so network threads keep up. */
    private fun run(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val slice = 50L
        repeat((ms / slice).toInt().coerceAtLeast(1)) {
            looper.idleFor(Duration.ofMillis(slice))
            Thread.sleep(slice)
        }
    }

    private fun record(root: View, label: String) {
        val name = "%02d-%s".format(++step, label.replace(Regex("[^A-Za-z0-9_]"), "_"))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = composeRoots(root).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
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
