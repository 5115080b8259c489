/*
 * Checks the telemetry helpers under Robolectric: which reports and events reach PostHog once
 * ErrorTracking has started, which failures Report.expected treats as benign, how AnrReports picks
 * ANR exits past a stored mark, and how it reads the main thread's frames from a thread dump.
 */
package studio.elraria.khaterehbazi.tv.telemetry

import androidx.media3.common.PlaybackException
import com.posthog.PostHog
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.elraria.khaterehbazi.tv.telemetry.AnrReports.Exit

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    @Test fun reportsAndEventsReachTheSdkOnceTrackingStarted() {
        // Version 0.5.0 and build 15 become the "0.5.0+15" release on each report; the key is
        // passed with padding around it.
        ErrorTracking.start(RuntimeEnvironment.getApplication(), " key ", "0.5.0", 15)
        // Counts earlier captures so only this test's events are compared.
        val before = PostHog.captured.size
        Report.nonFatal("test_site", IllegalStateException("boom"))
        Report.nonFatal("test_site", IOException("wrapped", ConnectException()))
        Report.playback("round_player", PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        Report.playback("round_player", PlaybackException("x", null, PlaybackException.ERROR_CODE_DECODING_FAILED))
        Analytics.posthogIfStarted().capture(Events.ROOM_CREATED, mapOf("n" to 1))
        val sent = PostHog.captured.drop(before)
        // Trace: of the four reports, the IllegalStateException and the decoding failure are sent,
        // while the ConnectException cause and the network playback error are expected and
        // skipped; the analytics event follows them.
        assertEquals(listOf(PostHog.EXCEPTION_EVENT, PostHog.EXCEPTION_EVENT, Events.ROOM_CREATED), sent.map { it.event })
        assertEquals("test_site", sent[0].properties["where"])
        assertEquals("0.5.0+15", sent[0].properties["release"])
        assertEquals("android-tv", sent[0].properties["service"])
        assertEquals("ERROR_CODE_DECODING_FAILED", sent[1].properties["playback_error"])
        assertEquals(1, sent[2].properties["n"])
    }

    @Test fun benignCausesAreExpected() {
        // The benign cause can sit at the top of the chain or be wrapped one or more levels down.
        assertTrue(Report.expected(IOException("read", SocketTimeoutException())))
        assertTrue(Report.expected(CancellationException()))
        assertTrue(Report.expected(RuntimeException(SSLHandshakeException("tls"))))
        assertFalse(Report.expected(IllegalStateException("bug")))
        // Only the first ten links of the chain are looked at.
        val deep = (1..10).fold<Int, Throwable>(ConnectException()) { cause, _ -> RuntimeException(cause) }
        assertFalse(Report.expected(deep))
    }

    /**
     * toReport returns the exits to send and the new mark: with no mark it sends nothing and marks
     * the newest, 300; with mark 200 only the 300 exit is newer; an older exit leaves mark 500 as
     * it is; no exits and no mark give 0.
     */
    @Test fun anrExitsAreReportedOnceAfterTheMark() {
        val old = Exit(100, "a", null)
        val new = Exit(300, "b", null)
        // No mark yet: nothing is sent, the mark is set.
        assertEquals(emptyList<Exit>() to 300L, AnrReports.toReport(listOf(new, old), seen = null))
        assertEquals(listOf(new) to 300L, AnrReports.toReport(listOf(new, old), seen = 200))
        assertEquals(emptyList<Exit>() to 500L, AnrReports.toReport(listOf(old), seen = 500))
        assertEquals(emptyList<Exit>() to 0L, AnrReports.toReport(emptyList(), seen = null))
    }

    @Test fun mainThreadStackKeepsTheMainThreadsFrames() {
        val trace = """
            "Signal Catcher" daemon prio=10 tid=2 Runnable
              at java.lang.Object.wait(Native method)

            "main" prio=5 tid=1 Sleeping
              | group="main" sCount=1
              at java.lang.Thread.sleep(Native method)
              native: #00 pc 000 /system/lib64/libc.so
              at studio.elraria.khaterehbazi.tv.MainActivity.onKeyDown(MainActivity.kt:42)
              at android.os.Handler.dispatchMessage(Handler.java:106)

            "RenderThread" prio=5 tid=9 Native
              at x.Y.z(Y.java:1)
        """.trimIndent()
        // Only the "main" block is read, up to the blank line; its "|" and "native:" lines are
        // skipped, and each "at" line becomes a frame with class, method, file and line.
        val stack = AnrReports.mainThreadStack(trace)
        assertEquals(
            listOf("java.lang.Thread.sleep", "studio.elraria.khaterehbazi.tv.MainActivity.onKeyDown", "android.os.Handler.dispatchMessage"),
            stack.map { "${it.className}.${it.methodName}" },
        )
        assertEquals("MainActivity.kt", stack[1].fileName)
        assertEquals(42, stack[1].lineNumber)
        // A null trace yields no frames.
        assertEquals(0, AnrReports.mainThreadStack(null).size)
    }
}
