package studio.elraria.khaterehbazi.tv.telemetry

import androidx.media3.common.PlaybackException
import com.posthog.PostHog
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

/**
 * Single capture point for handled-but-reportable exceptions. Routes through a swappable [sink]
 * (default: PostHog).
 *
 * **Fail-open:** [nonFatal] and [playback] never throw into the caller — the [sink] invocation is wrapped in
 * `runCatching` (so an injected throwing sink is also contained). Known-benign classes — coroutine
 * cancellation and connectivity/TLS failures — are dropped up the cause chain.
 */
object Report {

    /** Swappable sink; defaults to the PostHog capture. */
    @Volatile
    var sink: (Throwable, Map<String, Any?>) -> Unit = ::defaultSink

    /**
     * Default target of sink; replacing sink bypasses the started check below.
     */
    private fun defaultSink(t: Throwable, props: Map<String, Any?>) {
        // Reports made before ErrorTracking has started are dropped.
        if (!ErrorTracking.started) return
        PostHog.captureException(t, props)
    }

    /**
     * Capture a handled exception. Dropped for known-benign classes (cancellation + connectivity),
     * and is itself fail-open.
     *
     * @param where short site tag, sent as the `where` property (e.g. "audio.generate").
     */
    fun nonFatal(where: String, e: Throwable) {
        // Checked before the sink runs, so dropped classes never reach PostHog or an injected
        // sink.
        if (expected(e)) return
        // runCatching also contains a throwing sink; its result is discarded, so failures are
        // silent.
        runCatching { sink(e, mapOf("where" to where)) }
    }

    /**
     * Capture an [androidx.media3.common.PlaybackException] from the Media3 binding. Network connection
     * failures and timeouts are dropped; every other error code is reported with its concrete error-code
     * name attached. Fail-open like [nonFatal].
     */
    fun playback(where: String, e: PlaybackException) {
        // Only these two codes are dropped; the cause chain is not walked here, unlike nonFatal.
        if (e.errorCode in NETWORK_PLAYBACK) return
        // errorCodeName gives the readable code name alongside the where tag.
        runCatching { sink(e, mapOf("where" to where, "playback_error" to e.errorCodeName)) }
    }

    /** Transient network playback error codes that are not reported. */
    private val NETWORK_PLAYBACK = setOf(
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
    )

    /** Walks the cause chain (bounded) so a wrapped socket/cancellation is still recognised as expected. */
    fun expected(e: Throwable): Boolean {
        // Capped at ten throwables, the original plus nine causes, so a cyclic chain cannot loop
        // forever; a benign cause deeper than that is reported.
        val chain = generateSequence(e) { it.cause }.take(10)
        return chain.any {
            // Coroutine cancellation uses this JVM type; `is` also matches subclasses.
            it is CancellationException ||
                it is UnknownHostException ||   // DNS / offline
                it is ConnectException ||       // connection refused
                it is NoRouteToHostException || // no path to host
                it is InterruptedIOException || // socket/read timeout (incl. SocketTimeoutException)
                it is SocketException ||        // reset / broken pipe
                it is SSLException              // TLS failures (SSLHandshakeException is a subclass)
        }
    }
}
